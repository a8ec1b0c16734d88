/*
 * Reads the app's exact-alarm, notification, full-screen, battery-optimization and Bluetooth
 * grants from system services and turns them into a ReliabilityReport of five Checks. Each check
 * carries an id constant, a pass flag, whether it is critical, and an intent for the settings page
 * that grants it. No state is kept between calls.
 */
package sh.wickedly.wakever.ui.reliability

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import java.util.Locale

object ReliabilityChecks {
    const val EXACT = "exact"
    const val NOTIFICATIONS = "notifications"
    const val FULL_SCREEN = "full_screen"
    const val BATTERY = "battery"
    const val BLUETOOTH = "bluetooth"

    fun run(context: Context): ReliabilityReport {
        val uri = Uri.parse("package:${context.packageName}")
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val nm = context.getSystemService(NotificationManager::class.java)
        val pm = context.getSystemService(PowerManager::class.java)

        // Below Android 12, exact alarms need no grant, so the check passes without asking
        // AlarmManager.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
        val notificationsOn = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // canUseFullScreenIntent exists only from Android 14; older versions count as passed.
        val fullScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm.canUseFullScreenIntent()
        val ignoringBattery = pm.isIgnoringBatteryOptimizations(context.packageName)
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12; earlier versions count
        // as granted.
        val bluetooth = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

        // Only the first three checks are critical, so allCriticalOk ignores battery and
        // Bluetooth. Fix intents are null where the settings action does not exist on that
        // version.
        return ReliabilityReport(
            listOf(
                Check(EXACT, exact, critical = true,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri) else null),
                Check(NOTIFICATIONS, notificationsOn, critical = true,
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)),
                Check(FULL_SCREEN, fullScreen, critical = true,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, uri) else null),
                Check(BATTERY, ignoringBattery, critical = false,
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri)),
                Check(BLUETOOTH, bluetooth, critical = false,
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)),
            ),
        )
    }

    /**
     * Uses the root locale so matching against lowercase vendor tags does not depend on the device
     * language.
     */
    fun manufacturer(): String = Build.MANUFACTURER.lowercase(Locale.ROOT)
}
