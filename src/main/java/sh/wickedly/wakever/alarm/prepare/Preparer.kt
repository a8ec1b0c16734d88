package sh.wickedly.wakever.alarm.prepare

import android.content.Context
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

import sh.wickedly.wakever.R
import sh.wickedly.wakever.alarm.AlarmNotifications
import sh.wickedly.wakever.alarm.audio.SpeakerCheck
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmOutput

/**
 * Bepaalt en voert de voorbereidingen ([PrepTask]) uit die vóór het
 * wekken nodig zijn.
 */
class Preparer(private val context: Context) {

    /** Optioneel; zonder controller worden de LIGHT- en PLUG-taken overgeslagen. */
    var lights: LightController? = null

    /**
     * De voorbereidingen die voor [alarm] nodig zijn, elk met een
     * tijdstip vóór [fireAt].
     */
    fun tasks(alarm: Alarm, fireAt: Instant): List<PrepTask> = buildList {
        val output = alarm.extras.output
        if (output is AlarmOutput.Bluetooth) {
            if (output.keepAliveHours > 0) {
                // Example: keepAliveHours 2 and fireAt 07:00 give a task at 05:00.
                add(PrepTask(PrepKind.KEEP_ALIVE, fireAt - output.keepAliveHours.hours))
            }
            if (output.plug != null) {
                add(PrepTask(PrepKind.PLUG, fireAt - output.plugLeadMinutes.minutes))
            } else {
                // Only without a plug; the speaker is checked a fixed 10 minutes ahead.
                add(PrepTask(PrepKind.CHECK, fireAt - SPEAKER_CHECK_MINUTES.minutes))
            }
        }
        // A plan with no targets produces no LIGHT task.
        val light = alarm.extras.light?.takeIf { it.targets.isNotEmpty() }
        if (light != null) {
            add(PrepTask(PrepKind.LIGHT, fireAt - light.leadMinutes.minutes))
        }
    }

    /** Voert [kind] uit voor [alarm] — pas klaar wanneer de taak klaar is. */
    suspend fun run(kind: PrepKind, alarm: Alarm, fireAt: Instant) {
        try {
            when (kind) {
                PrepKind.KEEP_ALIVE -> {
                    val output = alarm.extras.output
                    if (output is AlarmOutput.Bluetooth) {
                        KeepAliveService.start(
                            context, output.address, output.name,
                            (fireAt + 5.minutes).toEpochMilliseconds(),
                        )
                    }
                }
                PrepKind.PLUG -> lights?.plugOn(alarm)
                PrepKind.LIGHT -> {
                    val plan = alarm.extras.light ?: return
                    // Whole minutes left, truncated, clamped to 1..leadMinutes: 25.5 minutes left
                    // gives 25, a late run gives 1, and an early run never exceeds the planned
                    // lead.
                    val remaining = ((fireAt.toEpochMilliseconds() - System.currentTimeMillis()) / 60_000)
                        .toInt()
                        .coerceIn(1, plan.leadMinutes)
                    lights?.sunrise(alarm, remaining)
                }
                PrepKind.CHECK -> {
                    val output = alarm.extras.output
                    if (output is AlarmOutput.Bluetooth) {
                        if (SpeakerCheck.isConnected(context, output)) {
                            // Speaker is verbonden: een eerdere waarschuwing weghalen.
                            NotificationManagerCompat.from(context)
                                .cancel(30003)
                        } else {
                            // Uses the same id 30003 as the cancel above, so a later check that
                            // finds the speaker connected removes this warning.
                            context.getString(R.string.speaker_check_title, output.name).also { title ->
                                AlarmNotifications.showSystem(
                                    context,
                                    30003,
                                    title,
                                    context.getString(R.string.speaker_check_text, output.fallbackSeconds),
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Failures are logged and not rethrown, so the caller always returns normally.
            Log.w("Preparer", "Voorbereiding $kind mislukt", e)
        }
    }

    /** Alarm gaat af: het lichtplan afronden; fouten worden genegeerd. */
    suspend fun onFire(alarm: Alarm) {
        // Checks only for a plan, not its targets, so completion is also attempted for a plan with
        // no targets.
        if (alarm.extras.light == null) return
        runCatching { lights?.complete(alarm) }
    }

    /** Alarm geannuleerd: keep-alive stoppen en de lampen-voorbereiding afbreken. */
    suspend fun cancel(alarm: Alarm) {
        // Stopped whatever the alarm's output is.
        KeepAliveService.stop(context)
        runCatching { lights?.cancel(alarm) }
    }

    private companion object {
        /** Minuten vóór het wekken waarop de speaker gecontroleerd wordt. */
        const val SPEAKER_CHECK_MINUTES = 10
    }
}
