/*
 * Handles the app's alarm broadcasts by action. A fire broadcast starts the alarm service
 * directly, while pre-announce, prepare, watchdog, bedtime and skip work runs in a coroutine off
 * the main thread. Most of those branches look up the alarm by id in the repository's current
 * snapshot. The skip branch is reached through the PendingIntent from skipIntent, which the
 * pre-announce notification carries.
 */
package sh.wickedly.wakever.alarm

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import sh.wickedly.wakever.R
import sh.wickedly.wakever.container
import sh.wickedly.wakever.alarm.audio.SpeakerCheck
import sh.wickedly.wakever.alarm.prepare.PrepKind
import sh.wickedly.wakever.model.AlarmOutput

/** Receives AlarmManager broadcasts and dispatches on action. */
class AlarmReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val alarmId = intent.getLongExtra(EXTRA_ALARM_ID, -1L)
    // A missing id reads as -1, so only bedtime and watchdog broadcasts, which can run without an
    // alarm, get past this check.
    if (alarmId < 0 && intent.action != ACTION_BEDTIME && intent.action != ACTION_WATCHDOG) return
    val at = intent.getLongExtra(EXTRA_AT, System.currentTimeMillis())
    when (intent.action) {
      ACTION_FIRE -> AlarmService.start(context, alarmId, at)
      ACTION_PRE_ANNOUNCE -> async { preAnnounce(context, alarmId, at) }
      ACTION_PREPARE -> async {
        val container = context.container
        // A missing or unrecognised kind name ends the broadcast without running any preparation.
        val kind = PrepKind.entries.firstOrNull { it.name == intent.getStringExtra(EXTRA_KIND) }
          ?: return@async
        val alarm = container.repository.currentSnapshot().alarms
          .firstOrNull { it.id == alarmId } ?: return@async
        container.preparer.run(kind, alarm, Instant.fromEpochMilliseconds(at))
      }
      ACTION_WATCHDOG -> async { context.container.scheduler.reschedule() }
      ACTION_BEDTIME -> async {
        val formattedBedtime = DateFormat.getTimeFormat(context).format(Date(at))
        var text = context.getString(R.string.bedtime_text, formattedBedtime)
        val alarm = context.container.repository.currentSnapshot()
          .alarms.firstOrNull { it.id == alarmId }
        val output = alarm?.extras?.output
        // The warning is added only for a Bluetooth output that SpeakerCheck reports as not
        // connected; other outputs or a missing alarm keep the plain text.
        if (output is AlarmOutput.Bluetooth &&
          !SpeakerCheck.isConnected(context, output)
        ) {
          text += "\n" + context.getString(R.string.bedtime_speaker_missing, output.name)
        }
        AlarmNotifications.showSystem(
          context, 30002, context.getString(R.string.bedtime_title), text,
        )
      }
      ACTION_SKIP -> async {
        val container = context.container
        // The skip is recorded before the reschedule below, so timers are computed from the state
        // after the skip; afterwards the alarm's preparation is cancelled and its upcoming
        // notification removed.
        container.actions.skipNext(alarmId, Clock.System.now(), TimeZone.currentSystemDefault())
        container.repository.currentSnapshot().alarms.firstOrNull { it.id == alarmId }?.let {
          container.preparer.cancel(it)
        }
        container.scheduler.reschedule()
        AlarmNotifications.cancelUpcoming(context, alarmId)
      }
    }
  }

  private suspend fun preAnnounce(context: Context, alarmId: Long, at: Long) {
    val container = context.container
    // A null occurrence means nothing fires for this alarm at that instant, so no notification is
    // shown.
    val occ = container.actions.firingOccurrence(
      alarmId, Instant.fromEpochMilliseconds(at), TimeZone.currentSystemDefault(),
    ) ?: return
    val time = DateFormat.getTimeFormat(context).format(Date(at))
    val name = occ.label.ifBlank { null }
    // A blank label is dropped, so label "Work" with shift type Night gives "Work · Night", and a
    // blank label with no shift type gives an empty body.
    val body = listOfNotNull(name, occ.shiftType?.name).joinToString(" · ")
    AlarmNotifications.showUpcoming(
      context, alarmId, context.getString(R.string.upcoming_title, time),
      body, skipIntent(context, alarmId),
    )
  }

  private fun async(block: suspend () -> Unit) {
    // goAsync keeps the broadcast alive after onReceive returns; finish runs in finally, so it is
    // released even when the block throws.
    val pending = goAsync()
    CoroutineScope(Dispatchers.Default).launch {
      try { block() } finally { pending.finish() }
    }
  }

  companion object {
    /**
     * The request code alarmId * 4 + 2 (14 for alarm 3) gives each alarm its own skip
     * PendingIntent, so FLAG_UPDATE_CURRENT does not replace another alarm's intent.
     */
    fun skipIntent(context: Context, alarmId: Long): PendingIntent =
      PendingIntent.getBroadcast(
        context,
        (alarmId * 4 + 2).toInt(),
        Intent(context, AlarmReceiver::class.java)
          .setAction(ACTION_SKIP)
          .putExtra(EXTRA_ALARM_ID, alarmId),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    const val ACTION_FIRE = "sh.wickedly.wakever.FIRE"
    const val ACTION_WATCHDOG = "sh.wickedly.wakever.WATCHDOG"
    const val ACTION_PRE_ANNOUNCE = "sh.wickedly.wakever.PRE_ANNOUNCE"
    const val ACTION_BEDTIME = "sh.wickedly.wakever.BEDTIME"
    const val ACTION_PREPARE = "sh.wickedly.wakever.PREPARE"
    const val ACTION_SKIP = "sh.wickedly.wakever.SKIP"
    const val EXTRA_KIND = "kind"
    const val EXTRA_ALARM_ID = "alarmId"
    const val EXTRA_AT = "at"
  }
}
