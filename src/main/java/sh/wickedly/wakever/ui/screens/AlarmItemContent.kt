/*
 * Renders one row of a lazy alarm list by taking the alarm at the given index, wrapping its card
 * in swipe-to-delete and feeding the card lookups and callbacks. Swiping the row and the card's
 * own delete action both run the same deleteAlarm call, with the same scope, snackbar and texts.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope

import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmGroup
import sh.wickedly.wakever.model.Occurrence
import sh.wickedly.wakever.model.ShiftType
import sh.wickedly.wakever.ui.WakeverViewModel
import sh.wickedly.wakever.ui.components.SwipeToDelete

class AlarmItemContent(
    private val items: List<Alarm>,
    private val vm: WakeverViewModel,
    private val scope: CoroutineScope,
    private val deletedText: String,
    private val undoText: String,
    private val snackbar: SnackbarHostState,
    private val nextById: Map<Long, Occurrence?>,
    private val shiftTypes: Map<Long, ShiftType?>,
    private val group: AlarmGroup?,
    private val onEdit: (Long) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val alarm = items[index]
        SwipeToDelete(
            onDelete = { deleteAlarm(vm, scope, snackbar, deletedText, undoText, alarm) },
        ) {
            // An alarm with no entry in nextById gets a null next occurrence, and with no group
            // the card is treated as group-enabled.
            AlarmCard(
                alarm = alarm,
                nextOccurrence = nextById[alarm.id],
                shiftColor = barColorFor(alarm, shiftTypes),
                groupOn = group?.enabled ?: true,
                vm = vm,
                onClick = { onEdit(alarm.id) },
                onDelete = { deleteAlarm(vm, scope, snackbar, deletedText, undoText, alarm) },
            )
        }
    }
}
