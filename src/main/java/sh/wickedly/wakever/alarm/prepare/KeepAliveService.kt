package sh.wickedly.wakever.alarm.prepare

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import sh.wickedly.wakever.R
import sh.wickedly.wakever.alarm.AlarmNotifications
import sh.wickedly.wakever.alarm.audio.bluetoothOutput

/**
 * Plays silence to a Bluetooth speaker until a given time, so the speaker does not switch itself
 * off before the alarm.
 */
class KeepAliveService : Service() {

    private var track: AudioTrack? = null
    private val handler = Handler(Looper.getMainLooper())
    private val stopper = Runnable { stopSelf() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val address = intent?.getStringExtra(EXTRA_ADDRESS)
        val name = intent?.getStringExtra(EXTRA_NAME).orEmpty()
        val untilMs = intent?.getLongExtra(EXTRA_UNTIL, 0L) ?: 0L
        val notification = NotificationCompat.Builder(this, AlarmNotifications.CHANNEL_SYSTEM)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle(getString(R.string.keep_alive_title))
            .setContentText(getString(R.string.keep_alive_text))
            .setSubText(name)
            .setOngoing(true)
            .setSilent(true)
            .build()
        try {
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            // For example without the Bluetooth permission a connected-device service may not run.
            Log.w(TAG, "keep-alive kan niet starten", e)
            stopSelf()
            return START_NOT_STICKY
        }
        val left = untilMs - System.currentTimeMillis()
        if (address == null || left <= 0) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (track == null) track = playSilence(address)
        // A later start moves the end time.
        handler.removeCallbacks(stopper)
        handler.postDelayed(stopper, left)
        return START_NOT_STICKY
    }

    /** One second of silence, looped, routed to the speaker when it is connected. */
    private fun playSilence(address: String): AudioTrack? = runCatching {
        val frames = SAMPLE_RATE
        val audio = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(frames * 2)
            .build()
        audio.write(ShortArray(frames), 0, frames)
        audio.setLoopPoints(0, frames, -1)
        getSystemService(AudioManager::class.java)?.bluetoothOutput(address)?.let { audio.setPreferredDevice(it) }
        audio.play()
        audio
    }.onFailure { Log.w(TAG, "stilte afspelen mislukt", it) }.getOrNull()

    override fun onDestroy() {
        handler.removeCallbacks(stopper)
        track?.let { runCatching { it.stop() }; it.release() }
        track = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "KeepAlive"
        private const val NOTIFICATION_ID = 30004
        private const val SAMPLE_RATE = 44_100
        private const val EXTRA_ADDRESS = "address"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_UNTIL = "until"

        /** Keeps the speaker at [address] awake until [untilMs]. */
        fun start(context: Context, address: String, name: String, untilMs: Long) {
            val intent = Intent(context, KeepAliveService::class.java)
                .putExtra(EXTRA_ADDRESS, address)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_UNTIL, untilMs)
            ContextCompat.startForegroundService(context, intent)
        }

        /** Stopping a service that does not run does nothing. */
        fun stop(context: Context) {
            context.stopService(Intent(context, KeepAliveService::class.java))
        }
    }
}
