/*
 * Drives the audio of a ringing alarm: it raises the alarm stream, takes transient exclusive
 * focus, then tries the chosen output and any fallback outputs in turn, dropping to the phone's
 * alarm sound when none stays audible. start claims audio and calls begin, whose job starts the
 * extras and the ramp with the first output that plays and then watches that output for silence.
 * An optional stage coroutine later swaps outputs through the same begin. Engines get volume times
 * level, where volume is the ramp position and level the per-run scale. stop cancels both jobs,
 * stops every source and hands back volume and focus.
 */
package sh.wickedly.wakever.alarm.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import sh.wickedly.wakever.alarm.VolumeCurve
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmSound

/**
 * remote may be null, and then every Spotify sound and every Cast or SpotifyConnect output yields
 * no engine, so begin moves on to the next output or the alarm sound.
 */
class AlarmAudioController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val remote: RemoteAudioFactory? = null,
) {
    /**
     * Set once, at the first moment any engine, fallback included, is heard, and kept until the
     * controller is discarded.
     */
    @Volatile
    private var audibleAtMs: Long? = null
    var activeName: String? = null
        private set
    private var focusRequest: AudioFocusRequest? = null
    /**
     * -1 means the stream has not been claimed; claimAudio only saves and raises when it sees -1,
     * so a second start keeps the volume from before the first.
     */
    private var savedAlarmVolume = -1
    /**
     * Read back after raising, because the stream may settle on a value other than max;
     * releaseAudio compares against it.
     */
    private var raisedAlarmVolume = -1
    private var maxAlarmVolume = -1
    /**
     * Null until focus was requested successfully; false when the request was answered with
     * anything but granted.
     */
    private var focusGranted: Boolean? = null

    /**
     * Reads the current alarm volume live, and reports null for the values held as -1, so
     * alarmVolumeBefore is null again once releaseAudio has run.
     */
    fun stats(): AudioStats {
        val volume = runCatching { am().getStreamVolume(AudioManager.STREAM_ALARM) }.getOrNull()
        return AudioStats(
            audibleAtMs = audibleAtMs,
            activeName = activeName,
            usedFallback = usedFallback,
            alarmVolumeBefore = savedAlarmVolume.takeIf { it >= 0 },
            alarmVolumeDuring = volume,
            alarmVolumeMax = maxAlarmVolume.takeIf { it >= 0 },
            focusGranted = focusGranted,
        )
    }

    /**
     * afterMinutes counts from the start call, not from the previous stage; a null volumePercent
     * falls back to defaultLevel.
     */
    class Stage(val afterMinutes: Int, val sound: AlarmSound, val output: AlarmOutput, val volumePercent: Int?)

    internal var primary: AlarmAudio? = null
    private var quiet: AlarmAudio? = null
    private var fallback: AlarmAudio? = null
    private var extras: List<AlarmAudio> = emptyList()
    internal var job: Job? = null
    private var stageJob: Job? = null
    /**
     * Ramp position from floor up to 1, shared by ramp and every engine start; it is not scaled by
     * level.
     */
    @Volatile internal var volume = 0f
    /**
     * Per-run scale from volumePercent, e.g. 40 gives 0.4, so a fully ramped primary plays at 0.4.
     */
    @Volatile internal var level = 1f
    @Volatile private var floor = VolumeCurve.DEFAULT_FLOOR
    @Volatile private var usedFallback = false

    fun start(
        sound: AlarmSound,
        output: AlarmOutput,
        rampSeconds: Int,
        defaultSound: AlarmSound = AlarmSound.Default,
        volumePercent: Int? = null,
        extraOutputs: List<AlarmOutput> = emptyList(),
        stages: List<Stage> = emptyList(),
        minVolumePercent: Int? = null,
        fallbackOutputs: List<AlarmOutput> = emptyList(),
    ) {
        stageJob?.cancel()
        // E.g. 25 gives 0.25; 0 is raised to 1 and gives 0.01, and 150 is cut to 1.0.
        floor = minVolumePercent?.let { it.coerceIn(1, 100) / 100f } ?: VolumeCurve.DEFAULT_FLOOR
        claimAudio()
        begin(sound, output, rampSeconds, defaultSound, volumePercent, extraOutputs, fallbackOutputs)
        if (stages.isEmpty()) return
        stageJob = scope.launch {
            var spent = 0
            for (stage in stages.sortedBy { it.afterMinutes }) {
                // Stages at 5 and 12 minutes wait 5, then 7 minutes; a duplicate or negative time
                // waits 0 and replaces the previous stage at once.
                val wait = (stage.afterMinutes - spent).coerceAtLeast(0)
                spent += wait
                if (wait > 0) delay(wait * 60_000L)
                Log.i(TAG, "stap ${stage.afterMinutes} min: ${stage.output::class.simpleName}")
                // Each stage replaces the current output through begin, with a 10 s ramp and no
                // extra or fallback outputs. The previous run is cancelled and silenced first, so
                // its outputs never play on beside the stage.
                job?.cancel()
                stopSources()
                begin(stage.sound, stage.output, STAGE_RAMP_SECONDS, defaultSound, stage.volumePercent, emptyList(), emptyList())
            }
        }
    }

    internal fun begin(
        sound: AlarmSound,
        output: AlarmOutput,
        rampSeconds: Int,
        defaultSound: AlarmSound,
        volumePercent: Int?,
        extraOutputs: List<AlarmOutput>,
        fallbackOutputs: List<AlarmOutput>,
    ) {
        job?.cancel()
        // volumePercent wins over defaultLevel; both are set before the job launches so the ramp
        // and engines read the new level.
        level = volumePercent?.let { (it.coerceIn(1, 100)) / 100f } ?: defaultLevel(sound, output, defaultSound)
        job = scope.launch {
            volume = if (rampSeconds > 0) floor else 1f
            if (output is AlarmOutput.Bluetooth && !output.alsoPhone) {
                // Without the phone as backup, switch to the alarm sound once the device drops away.
                launch {
                    val gone = CompletableDeferred<Unit>()
                    val callback = object : AudioDeviceCallback() {
                        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                            // The primary check keeps a removal that happens before any engine
                            // runs, or after the loop gave up, from starting the alarm sound here.
                            if (primary != null && am().bluetoothOutput(output.address) == null) gone.complete(Unit)
                        }
                    }
                    am().registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
                    try {
                        gone.await()
                    } finally {
                        am().unregisterAudioDeviceCallback(callback)
                    }
                    startFallback()
                }
            }
            val outputs = listOf(output) + fallbackOutputs
            // Extra outputs and the ramp start only with the first output that plays.
            var extrasStarted = false
            for (out in outputs) {
                if (out is AlarmOutput.Bluetooth) launch { beginFallbackCheck(out) }
                // An output that yields no engine or stays silent past its timeout is skipped for
                // the next one in the list.
                val engine = startPrimary(sound, out, defaultSound) ?: continue
                // A fallback started by the device watcher is silenced once a later output proves
                // audible.
                fallback?.let { runCatching { it.stop() } }
                fallback = null
                markAudible()
                activeName = engine.name
                if (!extrasStarted) {
                    extras = extraOutputs.mapNotNull { createPrimary(sound, it, defaultSound) }
                    extras.forEach { extra ->
                        launch {
                            extra.start()
                            extra.setVolume(volume * level)
                        }
                    }
                    launch { ramp(rampSeconds) }
                    extrasStarted = true
                }
                // Outputs tried after the first keep the current ramp position, because
                // startPrimary sets them to volume times level.
                var silentChecks = 0
                // Checks run 3 s apart, so an output counts as dropped after about 9 s of silence,
                // and one audible check resets the count.
                while (silentChecks < 3) {
                    delay(3_000L)
                    silentChecks = if (engine.isAudible()) 0 else silentChecks + 1
                }
                Log.w(TAG, "${engine.name} viel weg")
                engine.stop()
                primary = null
            }
            // Reached only after every output has either failed to start or fallen silent.
            startFallback()
        }
    }

    private suspend fun startPrimary(sound: AlarmSound, output: AlarmOutput, defaultSound: AlarmSound): AlarmAudio? {
        // A quiet copy left from a previous failed output is stopped before the next output gets
        // its own.
        quiet?.let { runCatching { it.stop() } }
        quiet = null
        primary = createPrimary(sound, output, defaultSound)
        primary = primary ?: return null
        val engine = primary!!
        if (alsoPhone(output)) {
            // The built-in copy follows volume without level and is capped at 0.35, so it stays
            // beneath the chosen output.
            quiet = LocalAudio(
                context, LocalAudio.Source.Builtin, builtinSpeaker(),
                maxVolume = 0.35f, name = "telefoon-zacht",
            ).also { it.start(); it.setVolume(volume) }
        }
        // A start slower than 25 s is abandoned, and the audibility poll below then decides
        // whether the engine counts.
        withTimeoutOrNull(START_TIMEOUT_MS) { engine.start() }
        engine.setVolume(volume * level)
        // The wait is 3 s for a local sound on the phone, 15 s for Spotify or a stream on the
        // phone, and 20 s for any other output.
        val deadline = System.currentTimeMillis() + audibleTimeout(effectiveSound(sound, defaultSound), output)
        while (!engine.isAudible() && System.currentTimeMillis() < deadline) delay(500)
        if (engine.isAudible()) return engine
        Log.w(TAG, "${engine.name} speelt niet; volgende uitvoer of terugvallen op het wekgeluid")
        engine.stop()
        primary = null
        return null
    }

    internal suspend fun ramp(rampSeconds: Int) {
        if (rampSeconds <= 0) return
        // At most 120 steps: 300 s gives 120 steps of 2500 ms, 30 s gives 30 steps of 1000 ms.
        val steps = rampSeconds.coerceAtMost(120)
        val step = rampSeconds * 1000L / steps
        repeat(steps) { i ->
            delay(step)
            // The last step reaches exactly 1, so the curve ends at full volume.
            val linear = (i + 1).toFloat() / steps
            volume = VolumeCurve.gain(linear, floor)
            primary?.setVolume(volume * level)
            quiet?.setVolume(volume)
            extras.forEach { it.setVolume(volume * level) }
        }
    }

    private suspend fun createPrimary(sound: AlarmSound, output: AlarmOutput, defaultSound: AlarmSound): AlarmAudio? {
        val effective = effectiveSound(sound, defaultSound)
        return when {
            output == AlarmOutput.Phone -> if (effective is AlarmSound.Spotify)
                remote?.create(effective, output)
            else LocalAudio(context, effective.toSource(), name = "telefoon")
            output is AlarmOutput.Bluetooth -> {
                // A device with a plug gets 60 s to appear, others 15 s; a device that never
                // appears yields null.
                val deadline = if (output.plug != null) 60_000L
                    else 15_000L
                val device = waitForBluetooth(output.address, deadline) ?: return null
                if (effective is AlarmSound.Spotify)
                    // Spotify cannot aim at the Bluetooth device itself, so it is asked to play as
                    // Phone.
                    remote?.create(effective, AlarmOutput.Phone)
                else LocalAudio(context, effective.toSource(), device, name = output.name)
            }
            else -> remote?.create(effective, output)
        }
    }

    private fun markAudible() {
        if (audibleAtMs == null) audibleAtMs = System.currentTimeMillis()
    }

    internal suspend fun startFallback() {
        // Only one fallback runs, even when the device watcher and the output loop both reach
        // this.
        if (fallback != null) return
        quiet?.stop()
        quiet = null
        usedFallback = true
        var engine = LocalAudio(context, LocalAudio.Source.SystemAlarm, builtinSpeaker(), name = "wekgeluid")
        engine.start()
        // The check comes straight after start, with no wait, and a silent system alarm is swapped
        // for the built-in source.
        if (!engine.isAudible()) {
            engine.stop()
            engine = LocalAudio(context, LocalAudio.Source.Builtin, builtinSpeaker(), name = "wekgeluid")
            engine.start()
        }
        // The fallback ignores ramp and level and plays at full volume.
        engine.setVolume(1f)
        fallback = engine
        activeName = engine.name
        markAudible()
    }

    suspend fun stop() {
        stageJob?.cancel()
        job?.cancel()
        stopSources()
        releaseAudio()
    }

    private fun claimAudio() {
        // Already claimed, so the saved volume must not be overwritten with the raised one.
        if (savedAlarmVolume >= 0) return
        runCatching {
            val manager = am()
            val max = manager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            savedAlarmVolume = manager.getStreamVolume(AudioManager.STREAM_ALARM)
            maxAlarmVolume = max
            manager.setStreamVolume(AudioManager.STREAM_ALARM, max, 0)
            raisedAlarmVolume = manager.getStreamVolume(AudioManager.STREAM_ALARM)
        }.onFailure {
            Log.w(TAG, "alarmvolume verhogen mislukt", it)
            // Clearing the saved value keeps releaseAudio from restoring a volume that was never
            // raised.
            savedAlarmVolume = -1
        }
        runCatching {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setOnAudioFocusChangeListener { }
                .build()
            focusGranted = am().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            focusRequest = request
        }.onFailure { Log.w(TAG, "audiofocus aanvragen mislukt", it) }
    }

    private fun releaseAudio() {
        if (savedAlarmVolume >= 0) {
            runCatching {
                val manager = am()
                // If the user changed the alarm volume during the alarm, that choice stays and the
                // old value is not restored.
                if (manager.getStreamVolume(AudioManager.STREAM_ALARM) == raisedAlarmVolume) {
                    manager.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0)
                }
            }
            // Cleared even when restoring failed, so the next start saves and raises again.
            savedAlarmVolume = -1
        }
        focusRequest?.let { runCatching { am().abandonAudioFocusRequest(it) } }
        focusRequest = null
    }

    internal suspend fun stopSources() {
        // Each stop runs on its own, so one failing source does not leave the rest playing.
        listOfNotNull(primary, quiet, fallback).plus(extras).forEach { runCatching { it.stop() } }
        primary = null
        quiet = null
        fallback = null
        extras = emptyList()
    }

    /**
     * Pausing is a full stop, including giving back stream volume and focus.
     */
    suspend fun pause() = stop()

    /**
     * Default, Spotify and any other kind play the system alarm sound here.
     */
    private fun AlarmSound.toSource(): LocalAudio.Source = when (this) {
        is AlarmSound.Uri -> LocalAudio.Source.Content(Uri.parse(uri))
        is AlarmSound.Stream -> LocalAudio.Source.Stream(url)
        else -> LocalAudio.Source.SystemAlarm
    }

    private fun am(): AudioManager = context.getSystemService(AudioManager::class.java)

    /**
     * Null when the device lists no built-in speaker.
     */
    private fun builtinSpeaker(): AudioDeviceInfo? =
        am().getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

    private suspend fun waitForBluetooth(address: String, timeoutMs: Long): AudioDeviceInfo? {
        val found = CompletableDeferred<AudioDeviceInfo?>()
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                am().bluetoothOutput(address)?.let { found.complete(it) }
            }
        }
        // Registering before the first look means a device added between that look and the wait is
        // still caught.
        am().registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
        return try {
            am().bluetoothOutput(address) ?: withTimeoutOrNull(timeoutMs) { found.await() }
        } finally {
            am().unregisterAudioDeviceCallback(callback)
        }
    }

    /** The sound that actually plays: the alarm's own, or the default sound when it uses Default. */
    private fun effectiveSound(sound: AlarmSound, defaultSound: AlarmSound): AlarmSound =
        if (sound == AlarmSound.Default) defaultSound else sound

    private fun audibleTimeout(sound: AlarmSound, output: AlarmOutput): Long = when {
        output !is AlarmOutput.Phone -> 20_000L
        sound is AlarmSound.Spotify || sound is AlarmSound.Stream -> 15_000L
        else -> 3_000L
    }

    /**
     * The output is checked before the sound, so Spotify on SpotifyConnect gets 0.7, not 0.8.
     */
    private fun defaultLevel(sound: AlarmSound, output: AlarmOutput, defaultSound: AlarmSound): Float = when {
        output is AlarmOutput.SpotifyConnect -> 0.7f
        output is AlarmOutput.Cast -> 0.8f
        effectiveSound(sound, defaultSound) is AlarmSound.Spotify -> 0.8f
        else -> 1f
    }

    private fun alsoPhone(output: AlarmOutput): Boolean = when (output) {
        // The phone is already the output, so no quiet copy is added.
        AlarmOutput.Phone -> false
        is AlarmOutput.Bluetooth -> output.alsoPhone
        is AlarmOutput.Cast -> output.alsoPhone
        is AlarmOutput.SpotifyConnect -> output.alsoPhone
    }

    private companion object {
        const val TAG = "AlarmAudio"
        const val STAGE_RAMP_SECONDS = 10
        const val START_TIMEOUT_MS = 25_000L
    }
}
