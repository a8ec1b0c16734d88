package sh.wickedly.wakever.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import kotlinx.datetime.LocalDate

private const val DAY_MS = 86_400_000L

/**
 * Picks a date. OK hands the picked date (null if none is picked) to [onPick], Clear hands null;
 * Cancel and outside taps call [onDismiss]. The picker works in UTC days.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateDialog(
    initial: LocalDate?,
    onDismiss: () -> Unit,
    onPick: (LocalDate?) -> Unit,
) {
    val state = rememberDatePickerState(initialSelectedDateMillis = initial?.let { it.toEpochDays() * DAY_MS })
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onPick(state.selectedDateMillis?.let { LocalDate.fromEpochDays(Math.floorDiv(it, DAY_MS)) }) },
                content = ComposableSingletonsDatePicker.okText,
            )
        },
        dismissButton = {
            Row {
                TextButton(onClick = { onPick(null) }, content = ComposableSingletonsDatePicker.clearText)
                TextButton(onClick = onDismiss, content = ComposableSingletonsDatePicker.cancelText)
            }
        },
    ) {
        DatePicker(state)
    }
}
