package sh.wickedly.wakever.alarm

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/**
 * The ringing screen, shown over the lock screen. It follows [AlarmService.state] and closes when
 * the ring ends.
 */
class AlarmActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Back does not leave a ringing alarm.
        onBackPressedDispatcher.addCallback(this) { }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                val state by AlarmService.state.collectAsState()
                var seen by remember { mutableStateOf(false) }
                val current = state
                if (current == null) {
                    // The screen may open just before the service has loaded the alarm; without a
                    // ring after a few seconds it closes.
                    LaunchedEffect(seen) {
                        if (!seen) delay(WAIT_FOR_RING_MS)
                        finish()
                    }
                } else {
                    SideEffect { seen = true }
                    AlarmScreen(
                        state = current,
                        onSnooze = { AlarmService.requestSnooze(this) },
                        onDismiss = { AlarmService.requestDismiss(this) },
                        onContinueSeries = { AlarmService.requestContinue(this) },
                    )
                }
            }
        }
    }

    private companion object {
        const val WAIT_FOR_RING_MS = 10_000L
    }
}
