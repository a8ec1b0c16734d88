/*
 * Builds the reliability screen from the report returned by rememberReliability, drawing one row
 * per check in the order the report lists them. Each row's dot colour and "fix" action come from
 * that check's ok, critical and fix fields. Below the rows, a tip is chosen by matching substrings
 * of ReliabilityChecks.manufacturer(), and the ring log section follows. A button at the end
 * starts AlarmService directly with the current time. The helpers titleOf and descriptionOf turn a
 * check id into string resources, and any unrecognised id falls through to the battery strings.
 */
package sh.wickedly.wakever.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import sh.wickedly.wakever.R
import sh.wickedly.wakever.alarm.AlarmService
import sh.wickedly.wakever.ui.components.BackTopBar
import sh.wickedly.wakever.ui.components.FlatRow
import sh.wickedly.wakever.ui.reliability.OemBattery
import sh.wickedly.wakever.ui.reliability.ReliabilityChecks
import sh.wickedly.wakever.ui.reliability.rememberReliability

/**
 * Everything that can make an alarm not fire, each with a shortcut to its
 * fix, followed by a manufacturer-specific tip where one exists, the ring log
 * and a button that fires a test alarm.
 */
@Composable
fun ReliabilityScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val report = rememberReliability()
    Scaffold(topBar = { BackTopBar(stringResource(R.string.reliability_title), onBack) }) { padding ->
        Column(
            Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 8.dp),
        ) {
            Text(
                stringResource(R.string.reliability_intro),
                Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.padding(8.dp))
            Column {
                report.checks.forEach { check ->
                    val tint = when {
                        check.ok -> Color(0xFF2F7D4F)
                        check.critical -> MaterialTheme.colorScheme.error
                        else -> Color(0xFFB8730F)
                    }
                    FlatRow(
                        title = stringResource(titleOf(check.id)),
                        subtitle = stringResource(descriptionOf(check.id)),
                        leading = {
                            Box(Modifier.size(12.dp).background(tint, CircleShape))
                        },
                        trailing = {
                            if (!check.ok && check.fix != null) {
                                // The "fix" label uses the same condition as onClick below, so the
                                // label appears only on rows that will actually react to a tap; a
                                // failing check with a null fix shows no label and ignores taps.
                                Text(
                                    stringResource(R.string.fix),
                                    Modifier.padding(end = 8.dp),
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        },
                        onClick = {
                            if (!check.ok && check.fix != null) {
                                // FLAG_ACTIVITY_NEW_TASK is added because the activity is started
                                // from whatever context LocalContext provides. runCatching absorbs
                                // any failure from startActivity, for example a settings screen
                                // that does not exist on the device. In that case the tap does
                                // nothing and the screen does not crash.
                                runCatching { ctx.startActivity(check.fix.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            }
                        },
                    )
                }
                HorizontalDivider(Modifier.padding(horizontal = 20.dp),
                    color = MaterialTheme.colorScheme.outlineVariant)
            }
            // Manufacturer-specific tip, shown only for the vendors listed here.
            val manufacturer = ReliabilityChecks.manufacturer()
            // The match is case-sensitive, so it works only if manufacturer() returns the name in
            // lower case. The first matching branch wins, so "oneplus" selects tip_oppo and
            // "redmi" selects tip_xiaomi. A manufacturer that matches none of the branches gets
            // null, and no tip block is shown.
            val tip = when {
                "samsung" in manufacturer -> R.string.tip_samsung
                "honor" in manufacturer || "huawei" in manufacturer -> R.string.tip_honor
                "xiaomi" in manufacturer || "redmi" in manufacturer || "poco" in manufacturer -> R.string.tip_xiaomi
                "oppo" in manufacturer || "realme" in manufacturer || "oneplus" in manufacturer -> R.string.tip_oppo
                "vivo" in manufacturer || "iqoo" in manufacturer -> R.string.tip_vivo
                else -> null
            }
            if (tip != null) {
                Column(Modifier.padding(horizontal = 20.dp, vertical = 16.dp)) {
                    Text(
                        stringResource(R.string.tip_title).uppercase(Locale.ROOT),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        stringResource(tip),
                        Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // This button sits inside the tip block, so a vendor without a tip never sees
                    // it, even if hasOwnSettings would return true. manufacturer() is called a
                    // second time here rather than reusing the local value.
                    if (OemBattery.hasOwnSettings(ReliabilityChecks.manufacturer())) {
                        TextButton(onClick = { OemBattery.open(ctx) }) {
                            Text(stringResource(R.string.open_oem_settings))
                        }
                    }
                }
            }

            RingLogSection()
            Spacer(Modifier.padding(8.dp))
            // Tapping the button starts AlarmService at once with firedAt set to the current
            // wall-clock time, so the ringing path runs without waiting for any scheduled trigger.
            OutlinedButton(
                onClick = {
                    AlarmService.start(
                        ctx,
                        alarmId = -1L,
                        firedAt = System.currentTimeMillis(),
                    )
                },
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(52.dp),
            ) { Text(stringResource(R.string.test_alarm_now)) }
            Text(
                stringResource(R.string.test_alarm_hint),
                Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The "when" ends in else, so "battery" and any id not listed both resolve to the battery title;
 * for example, "foo" gives check_battery_title.
 */
private fun titleOf(id: String): Int = when (id) {
    "full_screen" -> R.string.check_full_screen_title
    "exact" -> R.string.check_exact_title
    "notifications" -> R.string.check_notifications_title
    "bluetooth" -> R.string.check_bluetooth_title
    else -> R.string.check_battery_title
}

/**
 * This must stay in step with titleOf. A new check id added to only one of the two functions would
 * show a matching title with the battery text, or the reverse.
 */
private fun descriptionOf(id: String): Int = when (id) {
    "full_screen" -> R.string.check_full_screen_text
    "exact" -> R.string.check_exact_text
    "notifications" -> R.string.check_notifications_text
    "bluetooth" -> R.string.check_bluetooth_text
    else -> R.string.check_battery_text
}
