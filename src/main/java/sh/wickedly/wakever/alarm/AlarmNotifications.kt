package sh.wickedly.wakever.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import sh.wickedly.wakever.R
import sh.wickedly.wakever.ui.MainActivity

/** The app's notification channels and its plain notices. */
object AlarmNotifications {
    const val CHANNEL_ALARM = "alarm"
    const val CHANNEL_UPCOMING = "upcoming"
    const val CHANNEL_MISSED = "missed"
    const val CHANNEL_SYSTEM = "system"
    const val CHANNEL_WATCH = "watch"

    /** Upcoming and missed notices are tagged, with the alarm id as their id. */
    private const val TAG_UPCOMING = "upcoming"
    private const val TAG_MISSED = "missed"

    /** Creating a channel that exists already only updates its name. */
    fun createChannels(context: Context) {
        val alarm = NotificationChannel(
            CHANNEL_ALARM, context.getString(R.string.channel_alarm), NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            // The alarm plays and vibrates by itself.
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        NotificationManagerCompat.from(context).createNotificationChannels(
            listOf(
                alarm,
                NotificationChannel(
                    CHANNEL_UPCOMING, context.getString(R.string.channel_upcoming), NotificationManager.IMPORTANCE_DEFAULT,
                ),
                NotificationChannel(
                    CHANNEL_MISSED, context.getString(R.string.channel_missed), NotificationManager.IMPORTANCE_HIGH,
                ),
                NotificationChannel(
                    CHANNEL_SYSTEM, context.getString(R.string.channel_system), NotificationManager.IMPORTANCE_DEFAULT,
                ),
                NotificationChannel(
                    CHANNEL_WATCH, context.getString(R.string.channel_watch), NotificationManager.IMPORTANCE_HIGH,
                ),
            ),
        )
    }

    /** A system notice; the same [id] replaces the previous one. */
    fun showSystem(context: Context, id: Int, title: String, text: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_SYSTEM)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openApp(context))
            .setAutoCancel(true)
            .build()
        notify(context, null, id, notification)
    }

    /** The notice ahead of an alarm, with a button that skips it. */
    fun showUpcoming(context: Context, alarmId: Long, title: String, text: String, skip: PendingIntent) {
        val notification = NotificationCompat.Builder(context, CHANNEL_UPCOMING)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(openApp(context))
            .addAction(0, context.getString(R.string.action_skip_this_time), skip)
            .setAutoCancel(true)
            .build()
        notify(context, TAG_UPCOMING, alarmId.toInt(), notification)
    }

    fun cancelUpcoming(context: Context, alarmId: Long) {
        NotificationManagerCompat.from(context).cancel(TAG_UPCOMING, alarmId.toInt())
    }

    /** Tells that the alarm [label] did not ring. */
    fun showMissed(context: Context, alarmId: Long, label: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_MISSED)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle(context.getString(R.string.missed_title))
            .setContentText(label.ifBlank { context.getString(R.string.alarm_default_label) })
            .setContentIntent(openApp(context))
            .setAutoCancel(true)
            .build()
        notify(context, TAG_MISSED, alarmId.toInt(), notification)
    }

    private fun openApp(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Without the notification permission nothing is shown. */
    private fun notify(context: Context, tag: String?, id: Int, notification: android.app.Notification) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        try {
            manager.notify(tag, id, notification)
        } catch (_: SecurityException) {
            // The permission was taken away between the check and the call.
        }
    }
}
