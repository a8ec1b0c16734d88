package sh.wickedly.wakever.alarm.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import sh.wickedly.wakever.R

/**
 * Phone audio via een [MediaPlayer] met [AudioAttributes.USAGE_ALARM].
 *
 * [device] bepaalt waar het geluid uitkomt:
 *  - `null` (default) — de huidige standaard-output.
 *  - een specifiek [AudioDeviceInfo] — vast op dat apparaat via
 *    [MediaPlayer.setPreferredDevice].
 *
 * [maxVolume] is het volume-plafond: [setVolume] schaalt het gevraagde volume
 * hiermee en begrenst het op 0.0..1.0.
 */
class LocalAudio(
    private val context: Context,
    private val source: Source,
    private val device: AudioDeviceInfo? = null,
    private val maxVolume: Float = 1.0f,
    override val name: String = "local",
) : AlarmAudio {

    private var player: MediaPlayer? = null

    @Volatile
    private var failed = false

    /** Waar het geluid vandaan komt — bepaalt de content-type (zie [attrs]). */
    sealed interface Source {
        /** Het meegeleverde raw-bestand (`R.raw.alarm_fallback`). */
        data object Builtin : Source

        /** Een geluid via een content-[Uri]. */
        data class Content(val uri: Uri) : Source

        /** De standaard-alarmtoon van het systeem. */
        data object SystemAlarm : Source

        /** Een internet-stream, geladen via [MediaPlayer.setDataSource] met de URL. */
        data class Stream(val url: String) : Source
    }

    // Een stream als muziek, de overige bronnen als signaalgeluid.
    private val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(if (source is Source.Stream) AudioAttributes.CONTENT_TYPE_MUSIC else AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    override suspend fun start() {
        // Assigned before any setup so stop() can still release the player if start fails or times
        // out.
        val mp = MediaPlayer().also { player = it }
        try {
            mp.setAudioAttributes(attrs)
            // Lokale bronnen laden en prepare() blokkeren de thread; dat gebeurt op IO,
            // met een deadline. Een stream zet hier alleen de bron en wordt verderop
            // asynchroon voorbereid.
            val loaded = if (source is Source.Stream) {
                mp.setDataSource(source.url)
                Unit
            } else {
                // A timeout only abandons the wait; the blocking load and prepare keep running on
                // IO.
                val loading = CoroutineScope(Dispatchers.IO).async {
                    when (source) {
                        is Source.Builtin -> context.resources.openRawResourceFd(R.raw.alarm_fallback)
                            .use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                        is Source.Content -> mp.setDataSource(context, source.uri)
                        Source.SystemAlarm -> {
                            val alarmUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
                                ?: error("geen systeemgeluid")
                            mp.setDataSource(context, alarmUri)
                        }
                        // Wordt hierboven al afgehandeld.
                        is Source.Stream -> Unit
                    }
                    mp.prepare()
                }
                // Null on timeout, Unit on success; an exception from the load is rethrown by
                // await and handled by the catch below.
                withTimeoutOrNull(PREPARE_TIMEOUT_MS) { loading.await() }
            }
            if (loaded == null) {
                // Laden of voorbereiden duurde langer dan de deadline.
                Log.w(TAG, "$name: voorbereiden duurde te lang")
                failed = true
                return
            }
            mp.isLooping = source !is Source.Stream   // alleen lokale bronnen herhalen
            if (device != null) mp.setPreferredDevice(device)
            // Local sources keep this listener; streams replace it below.
            mp.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "$name: fout $what/$extra"); failed = true; true
            }
            // Een stream wordt asynchroon voorbereid; wacht met een deadline op de listener.
            if (source is Source.Stream) {
                val prepared = CompletableDeferred<Boolean>()
                mp.setOnPreparedListener { prepared.complete(true) }
                // Also completes the wait with false, so a stream error ends it before the
                // deadline.
                mp.setOnErrorListener { _, what, extra ->
                    Log.w(TAG, "$name: stream-fout $what/$extra"); failed = true; prepared.complete(false); true
                }
                mp.prepareAsync()
                val ok = withTimeoutOrNull(STREAM_TIMEOUT_MS) { prepared.await() }
                // Null means the deadline passed, false means the error listener fired.
                if (ok != true) {
                    // Niet voorbereid binnen de deadline (of mislukt).
                    failed = true
                    return
                }
            }
            // Playback starts silent; only setVolume makes it audible.
            mp.setVolume(0f, 0f)
            mp.start()
        } catch (e: Exception) {
            Log.w(TAG, "$name: starten mislukt", e); failed = true
        }
    }

    override suspend fun isAudible(): Boolean {
        val routed = device
        if (failed) return false
        // If isPlaying throws, this counts as not playing.
        val playing = runCatching { player?.isPlaying == true }.getOrDefault(false)
        if (!playing) return false
        // If the routed device can't be read, this counts as audible; a different device id counts
        // as not audible.
        return if (routed == null) true
        else runCatching { player?.routedDevice?.id == routed.id }.getOrDefault(true)
    }

    override suspend fun setVolume(volume: Float) {
        // schaal onder het plafond en begrens op [0..1]
        val v = (volume * maxVolume).coerceIn(0f, 1f)
        // Before start or after stop the player is null and nothing happens.
        runCatching { player?.setVolume(v, v) }
    }

    override suspend fun stop() {
        runCatching { player?.stop() }
        runCatching { player?.release() }
        // Repeated calls do nothing because player is now null.
        player = null
    }

    private companion object {
        const val TAG = "LocalAudio"
        const val STREAM_TIMEOUT_MS = 12_000L
        const val PREPARE_TIMEOUT_MS = 4_000L
    }
}
