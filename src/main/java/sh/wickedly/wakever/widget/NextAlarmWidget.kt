/*
 * Keeps the home screen widget showing the next alarm. onUpdate takes the first upcoming
 * occurrence from the repository snapshot on a background coroutine and hands it to publish.
 * publish can also be called directly with an occurrence. It rewrites every placed instance with
 * the time, a detail line, and a tap that opens MainActivity.
 */
package sh.wickedly.wakever.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.widget.RemoteViews
import java.util.Date
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import sh.wickedly.wakever.R
import sh.wickedly.wakever.container
import sh.wickedly.wakever.model.Occurrence
import sh.wickedly.wakever.ui.MainActivity

/** Home screen widget with the next alarm; a tap opens the app. */
class NextAlarmWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // goAsync keeps the broadcast alive after onUpdate returns while the coroutine reads the
        // repository. finish must run on every path, hence the finally.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // A failed read leaves the widget as it is.
                runCatching {
                    val container = context.container
                    val next = container.calculator.nextOccurrences(
                        container.repository.currentSnapshot(), Clock.System.now(), TimeZone.currentSystemDefault(),
                    ).firstOrNull()
                    // The appWidgetIds passed in go unused, because publish looks up every placed
                    // widget itself.
                    publish(context, next)
                }
            } finally {
                // Null when called outside a broadcast.
                pending?.finish()
            }
        }
    }

    companion object {
        /** Shows [occurrence] (null = no alarm) on every placed widget. */
        fun publish(context: Context, occurrence: Occurrence?) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, NextAlarmWidget::class.java))
            // When no widget is placed, nothing is built or sent.
            if (ids.isEmpty()) return
            val views = RemoteViews(context.packageName, R.layout.widget_next_alarm)
            if (occurrence == null) {
                views.setTextViewText(R.id.widget_time, context.getString(R.string.widget_no_alarm))
                views.setTextViewText(R.id.widget_detail, "")
            } else {
                val ms = occurrence.instant.toEpochMilliseconds()
                // The time follows the device's 12 or 24 hour setting.
                views.setTextViewText(R.id.widget_time, DateFormat.getTimeFormat(context).format(Date(ms)))
                // Weekday, then the label and the shift when there are any.
                val day = DateUtils.formatDateTime(
                    context, ms, DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY,
                )
                // A blank label and a missing shift type are dropped. The line is then the weekday
                // alone, or the weekday, label and shift name joined by a middle dot.
                val detail = listOfNotNull(day, occurrence.label.ifBlank { null }, occurrence.shiftType?.name)
                    .joinToString(" · ")
                views.setTextViewText(R.id.widget_detail, detail)
            }
            // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent shared by every
            // instance. It is immutable because nothing fills it in later.
            val open = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_root, open)
            // Replaces the whole view of each id, which is why both text fields are set on each
            // branch, including the empty detail when no alarm is due.
            manager.updateAppWidget(ids, views)
        }
    }
}
