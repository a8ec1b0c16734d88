/*
 * Turns ReliabilityChecks into Compose state, so callers recompose whenever a fresh run returns a
 * different report.
 */
package sh.wickedly.wakever.ui.reliability

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect

/** Live reliability report, re-evaluated every time the screen is resumed. */
@Composable
fun rememberReliability(): ReliabilityReport {
    val context = LocalContext.current
    // Seeding with a direct run gives callers a report on the first frame, before the resume
    // effect runs the checks again.
    var report by remember { mutableStateOf(ReliabilityChecks.run(context)) }
    LifecycleResumeEffect(Unit) {
        report = ReliabilityChecks.run(context)
        // Nothing to undo on pause.
        onPauseOrDispose { }
    }
    return report
}
