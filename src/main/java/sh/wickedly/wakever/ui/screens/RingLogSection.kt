/*
 * Shows the settings list of recent alarm rings, read from the container's ring log as
 * lifecycle-aware state so it recomposes when entries change. When the log is empty it shows a
 * placeholder line. Otherwise it shows up to ten rows, each with a header of scheduled time and
 * label, and a detail line built by detailsOf. hasProblem picks the detail line's colour, and both
 * functions share the LATE_MS threshold.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date
import sh.wickedly.wakever.R
import sh.wickedly.wakever.alarm.RingLogEntry
import sh.wickedly.wakever.container
import sh.wickedly.wakever.ui.components.BlockLabel

/** Lateness beyond this is a red flag on the row. */
private const val LATE_MS = 5_000L

/**
 * Settings section showing the last few alarm rings. Problem rows (late, never audible,
 * fallback used, focus denied, alarm volume at zero) render in the error colour.
 */
@Composable
fun RingLogSection() {
    val container = LocalContext.current.container
    val log by container.ringLog.entries.collectAsStateWithLifecycle()
    // Built on every recomposition, using the default locale's short date and short time styles.
    val dateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

    BlockLabel(stringResource(R.string.ring_log_title))

    if (log.isEmpty()) {
        Text(
            text = stringResource(R.string.ring_log_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        )
        // Returning here skips the Column, so only the title and the placeholder are shown.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Takes the log's last ten entries and puts the last one on top: with 15 entries, rows
        // show entries 15 down to 6.
        log.takeLast(10).reversed().forEach { entry ->
            val problem = hasProblem(entry)
            Column {
                // A blank label is dropped by takeIf before joining, so the header is just the
                // time with no trailing separator.
                Text(
                    text = listOfNotNull(
                        dateTime.format(Date(entry.scheduledAtMs)),
                        entry.label.takeIf { it.isNotBlank() },
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = detailsOf(entry),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (problem) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
    }
}

/**
 * Any single condition flags the row. A null focusGranted or alarmVolumeBefore is not a problem,
 * and lateness of exactly 5000 ms is not flagged.
 */
private fun hasProblem(entry: RingLogEntry): Boolean =
    entry.lateMs > LATE_MS ||
        entry.audibleAtMs == null ||
        entry.usedFallback ||
        entry.focusGranted == false ||
        entry.alarmVolumeBefore == 0

@Composable
private fun detailsOf(entry: RingLogEntry): String {
    val parts = mutableListOf<String>()
    if (entry.lateMs > LATE_MS) {
        // Converts to seconds as a float: 7500 ms is passed as 7.5.
        parts += stringResource(R.string.ring_log_late, entry.lateMs / 1000f)
    }
    val soundMs = entry.timeToSoundMs
    if (soundMs == null) {
        parts += stringResource(R.string.ring_log_no_sound)
    } else {
        // A null source is passed as an empty string, so the format always gets its second
        // argument.
        parts += stringResource(R.string.ring_log_sound_after, soundMs / 1000f, entry.source ?: "")
    }
    if (entry.usedFallback) parts += stringResource(R.string.ring_log_fallback)
    val volumeBefore = entry.alarmVolumeBefore
    val volumeMax = entry.alarmVolumeMax
    // Volume appears only when both values are known.
    if (volumeBefore != null && volumeMax != null) {
        parts += stringResource(R.string.ring_log_volume, volumeBefore, volumeMax)
    }
    if (entry.focusGranted == false) parts += stringResource(R.string.ring_log_focus_denied)
    return parts.joinToString(" · ")
}
