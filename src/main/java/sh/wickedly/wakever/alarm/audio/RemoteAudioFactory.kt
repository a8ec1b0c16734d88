package sh.wickedly.wakever.alarm.audio

import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmSound

/**
 * Maakt het externe afspeelpunt voor een [AlarmSound] op een [AlarmOutput].
 */
fun interface RemoteAudioFactory {
    /**
     * Builds the AlarmAudio that plays this sound on this output.
     */
    fun create(sound: AlarmSound, output: AlarmOutput): AlarmAudio
}
