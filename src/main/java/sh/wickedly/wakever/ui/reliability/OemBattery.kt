package sh.wickedly.wakever.ui.reliability

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object OemBattery {
    // Known vendor autostart / power-saver screens (package to activity). Best-effort: any
    // activity that fails to start on a given ROM is skipped in favour of the next one.
    private val known = mapOf(
        listOf("xiaomi", "redmi", "poco") to listOf(
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        ),
        listOf("huawei", "honor") to listOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        ),
        listOf("oppo", "realme") to listOf(
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.oplus.battery" to "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity",
        ),
        listOf("oneplus") to listOf(
            "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
        ),
        listOf("vivo", "iqoo") to listOf(
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        ),
        listOf("samsung") to listOf(
            "com.samsung.android.lool" to "com.samsung.android.sm.battery.ui.BatteryActivity",
            "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
        ),
    )

    /** True when we recognize this manufacturer and expect a vendor settings screen. */
    fun hasOwnSettings(manufacturer: String): Boolean =
        known.keys.any { tags -> tags.any { manufacturer.contains(it) } }

    /**
     * Open the best-effort vendor autostart / OEM background screen. Tries each known
     * component for the expected manufacturers; falls back to the app's detail page
     * and returns false in that case.
     */
    fun open(context: Context): Boolean {
        val manufacturer = ReliabilityChecks.manufacturer()
        // Tags are matched as substrings of the lowercased manufacturer, and every matching
        // group's candidates are tried in map order.
        val candidates = known.filterKeys { tags -> tags.any { manufacturer.contains(it) } }.values.flatten()
        for ((packageName, className) in candidates) {
            // NEW_TASK is needed because the context may not be an Activity.
            val intent = Intent().setClassName(packageName, className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A component absent on this ROM throws here; the failure is swallowed and the next
            // candidate is tried.
            if (runCatching { context.startActivity(intent) }.isSuccess) return true
        }
        // Generic fallback: the per-app detail page.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        return false
    }
}
