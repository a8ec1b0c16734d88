package sh.wickedly.wakever.alarm

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import kotlin.math.sqrt
import kotlin.random.Random
import sh.wickedly.wakever.R
import sh.wickedly.wakever.data.AlarmScreenStyle
import sh.wickedly.wakever.model.DismissChallenge

/**
 * The ringing alarm: time, label and sound source, with snooze and dismiss. Dismiss first asks
 * each of the state's challenges in turn. A wake check asks for a swipe instead; while the series
 * goes on, [onContinueSeries] ends only this ring.
 */
@Composable
fun AlarmScreen(state: RingingState, onSnooze: () -> Unit, onDismiss: () -> Unit, onContinueSeries: () -> Unit) {
    val context = LocalContext.current
    // The challenges still to solve before dismiss; null while none is asked.
    var pending by remember(state.alarmId, state.occurrence) { mutableStateOf<List<DismissChallenge>?>(null) }
    val time = DateFormat.getTimeFormat(context).format(Date(state.occurrence.instant.toEpochMilliseconds()))
    val label = if (state.wakeCheck) {
        stringResource(R.string.wake_check_title)
    } else {
        state.occurrence.label.ifBlank { stringResource(R.string.alarm_default_label) }
    }
    // Moving buttons change order and height once per ring.
    val roam = remember(state.alarmId, state.occurrence, state.snoozeCount) {
        Random.nextBoolean() to Random.nextInt(3)
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(backgroundOf(state.style))
            .padding(24.dp),
    ) {
        Column(
            Modifier.align(Alignment.TopCenter).padding(top = 64.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // One line: a time wider than the screen (12-hour with AM/PM) shrinks until it fits.
            var timeSize by remember(time) { mutableStateOf(72.sp) }
            Text(time, fontSize = timeSize, color = Color.White, maxLines = 1, softWrap = false,
                onTextLayout = { if (it.didOverflowWidth) timeSize *= 0.9f })
            Text(label, style = MaterialTheme.typography.headlineSmall, color = Color.White)
            if (state.wakeCheck) Text(stringResource(R.string.stay_awake), color = Color.White)
            state.occurrence.shiftType?.let {
                Text(it.name, style = MaterialTheme.typography.titleMedium, color = Color.White.copy(alpha = 0.8f))
            }
            state.sourceName?.let {
                Spacer(Modifier.height(12.dp))
                Text(
                    "${stringResource(R.string.now_playing)}: $it",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.White.copy(alpha = 0.7f),
                )
            }
            if (state.snoozeCount > 0) {
                Text(
                    stringResource(R.string.snoozed_count, state.snoozeCount),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.White.copy(alpha = 0.7f),
                )
            }
        }

        val snoozeFirst = state.swapButtons != (state.roamButtons && roam.first)
        val place = if (state.roamButtons) {
            listOf(Alignment.BottomCenter, Alignment.Center, Alignment.CenterStart)[roam.second]
        } else {
            Alignment.BottomCenter
        }
        Column(
            Modifier.align(place).fillMaxWidth().padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val snooze: @Composable () -> Unit = {
                if (state.canSnooze) {
                    OutlinedButton(onClick = onSnooze, modifier = Modifier.fillMaxWidth().height(64.dp)) {
                        Text(stringResource(R.string.action_snooze), color = Color.White)
                    }
                } else if (state.snoozeCount > 0) {
                    Text(
                        stringResource(R.string.snooze_max_reached),
                        Modifier.fillMaxWidth(),
                        color = Color.White.copy(alpha = 0.7f),
                    )
                }
            }
            val dismiss: @Composable () -> Unit = {
                Button(
                    onClick = { if (state.challenges.isEmpty()) onDismiss() else pending = state.challenges },
                    modifier = Modifier.fillMaxWidth().height(64.dp),
                ) { Text(stringResource(R.string.action_dismiss)) }
            }
            if (state.wakeCheck) {
                WakeCheckSwipe(onDismiss)
            } else if (snoozeFirst) {
                snooze()
                dismiss()
            } else {
                dismiss()
                snooze()
            }
            if (state.seriesContinues) {
                TextButton(onClick = onContinueSeries, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.series_continue), color = Color.White)
                }
            }
        }
    }

    val open = pending
    if (open != null && open.isNotEmpty()) {
        ChallengeDialog(
            challenge = open.first(),
            onSolved = {
                val rest = open.drop(1)
                if (rest.isEmpty()) {
                    pending = null
                    onDismiss()
                } else {
                    pending = rest
                }
            },
            onCancel = { pending = null },
        )
    }
}

/** A swipe either way confirms that the user is awake. */
@Composable
private fun WakeCheckSwipe(onConfirm: () -> Unit) {
    val swipe = rememberSwipeToDismissBoxState(
        confirmValueChange = {
            if (it != SwipeToDismissBoxValue.Settled) onConfirm()
            true
        },
    )
    SwipeToDismissBox(state = swipe, backgroundContent = {}) {
        Text(
            stringResource(R.string.swipe_wake_check),
            Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.15f)).padding(24.dp),
            color = Color.White,
        )
    }
}

private fun backgroundOf(style: AlarmScreenStyle): Color = when (style) {
    AlarmScreenStyle.DAWN -> Color(0xFF5B3A5E)
    AlarmScreenStyle.NIGHT -> Color(0xFF000000)
    AlarmScreenStyle.TASK -> Color(0xFF1F2933)
    AlarmScreenStyle.OVERVIEW -> Color(0xFF14213D)
}

/** One dismiss challenge; [onSolved] only after a right answer. */
@Composable
fun ChallengeDialog(challenge: DismissChallenge, onSolved: () -> Unit, onCancel: () -> Unit) {
    when (challenge) {
        DismissChallenge.NONE -> LaunchedEffect(Unit) { onSolved() }
        DismissChallenge.MATH -> MathChallenge(onSolved, onCancel)
        DismissChallenge.PHRASE -> PhraseChallenge(onSolved, onCancel)
        DismissChallenge.SHAKE -> ShakeChallenge(onSolved, onCancel)
    }
}

/** A sum of two numbers from 10 to 99; a wrong answer is refused. */
@Composable
private fun MathChallenge(onSolved: () -> Unit, onCancel: () -> Unit) {
    val addends = remember { Random.nextInt(10, 100) to Random.nextInt(10, 100) }
    var answer by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onCancel,
        title = challengeTitleText,
        text = {
            Column {
                Text(stringResource(R.string.challenge_math_title))
                Text("${addends.first} + ${addends.second} = ?", style = MaterialTheme.typography.headlineSmall)
                OutlinedTextField(
                    value = answer,
                    onValueChange = { answer = it.filter(Char::isDigit).take(4); wrong = false },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                if (wrong) Text(stringResource(R.string.challenge_wrong), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (answer.toIntOrNull() == addends.first + addends.second) {
                        onSolved()
                    } else {
                        wrong = true
                        answer = ""
                    }
                },
                content = okButtonLabel,
            )
        },
        dismissButton = { TextButton(onClick = onCancel, content = cancelButtonLabel) },
    )
}

/** Four random words to type; case and outer spaces don't matter. */
@Composable
private fun PhraseChallenge(onSolved: () -> Unit, onCancel: () -> Unit) {
    val phrase = remember { PHRASE_WORDS.shuffled().take(4).joinToString(" ") }
    var typed by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onCancel,
        title = challengeTitleText,
        text = {
            Column {
                Text(stringResource(R.string.challenge_phrase_title))
                Text(phrase, style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(value = typed, onValueChange = { typed = it; wrong = false })
                if (wrong) Text(stringResource(R.string.challenge_wrong), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (typed.trim().equals(phrase, ignoreCase = true)) onSolved() else wrong = true },
                content = okButtonLabel,
            )
        },
        dismissButton = { TextButton(onClick = onCancel, content = cancelButtonLabel) },
    )
}

/** Shake the phone [SHAKES] times; OK comes free once done. Without a motion sensor it is solved. */
@Composable
private fun ShakeChallenge(onSolved: () -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    var shakes by remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        val sensors = context.getSystemService(SensorManager::class.java)
        val accelerometer = sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (sensors == null || accelerometer == null) {
            shakes = SHAKES
            onDispose { }
        } else {
            var lastAt = 0L
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    val (x, y, z) = event.values
                    val force = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
                    // One shake per 300 ms at most, above 2.2 g.
                    val now = System.currentTimeMillis()
                    if (force > 2.2f && now - lastAt > 300) {
                        lastAt = now
                        shakes++
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
            }
            sensors.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_GAME)
            onDispose { sensors.unregisterListener(listener) }
        }
    }
    AlertDialog(
        onDismissRequest = onCancel,
        title = challengeTitleText,
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${stringResource(R.string.challenge_shake_title)}  ${shakes.coerceAtMost(SHAKES)} / $SHAKES")
            }
        },
        confirmButton = { TextButton(onClick = onSolved, enabled = shakes >= SHAKES, content = okButtonLabelDelayed) },
        dismissButton = { TextButton(onClick = onCancel, content = cancelButtonLabel) },
    )
}

private const val SHAKES = 15

private val PHRASE_WORDS = listOf(
    "morning", "coffee", "window", "garden", "river", "yellow", "bright", "orange",
    "shower", "sunlight", "breakfast", "mountain", "bicycle", "kitchen", "forest", "pillow",
)
