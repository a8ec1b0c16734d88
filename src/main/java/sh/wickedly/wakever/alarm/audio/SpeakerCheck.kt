package sh.wickedly.wakever.alarm.audio

import android.content.Context
import android.media.AudioManager
import sh.wickedly.wakever.model.AlarmOutput

object SpeakerCheck {
  /** Elke fout tijdens het opzoeken van de uitvoer telt als niet verbonden. */
  fun isConnected(context: Context, output: AlarmOutput.Bluetooth): Boolean =
    try {
      // Any failure from here on, including an Error rather than an Exception, reports
      // disconnected.
      val audio = context.getSystemService(AudioManager::class.java)
      audio?.bluetoothOutput(output.address, output.name) != null
    } catch (_: Throwable) {
      false
    }
}
