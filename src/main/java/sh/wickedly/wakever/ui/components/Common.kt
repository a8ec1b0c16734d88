/*
 * Shared Compose pieces for the screens: a top bar with a back arrow, a flat list row, a rounded
 * card, a small heading and two dialogs. Several fixed slot contents (the back icon, button texts,
 * the empty actions) are taken from ComposableSingletonsCommon instead of being written inline.
 * Neither dialog hides itself: each only reports OK or dismissal through its callbacks, so the
 * caller keeps the flag that shows it and must clear it.
 */
package sh.wickedly.wakever.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalTime

/** A screen's top bar: a back arrow, the [title] and optional [actions]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsCommon.noActions,
) {
    // The title is held to one line and ends in an ellipsis, so a long name cannot make the bar
    // taller; the bar takes the background colour.
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsCommon.backIcon) },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/**
 * A full-width list row without a card: [title] over an optional [subtitle], with optional
 * [leading] and [trailing] slots. Clickable only when [onClick] is given.
 */
@Composable
fun FlatRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // clickable comes before padding, so the whole row, padding included, is the touch area;
    // without onClick the row gets no click handling or ripple.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null slots add no child, and spacedBy puts its 16dp gap only between children that are
        // present.
        leading?.invoke()
        // Weight 1 gives the text column all the width left over, which pushes trailing against
        // the end edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // With no subtitle there is no second Text, so the row is one line tall.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        trailing?.invoke()
    }
}

/** A rounded card holding one settings block; [content] is laid out in a padded column. */
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // The padding is inside the surface, so content sits 16dp in from the rounded edge.
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** A small heading above a block of rows. */
@Composable
fun BlockLabel(text: String, modifier: Modifier = Modifier) {
    // The 20dp start and end padding matches FlatRow's horizontal padding, so a heading lines up
    // with the rows under it.
    Text(
        text,
        modifier = modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Picks a time of day, 24-hour; OK hands the picked time to [onConfirm]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeDialog(
    initial: LocalTime,
    onDismiss: () -> Unit,
    onConfirm: (LocalTime) -> Unit,
) {
    // The initial hour and minute are used only when the state is first created; passing a
    // different initial later does not reset the picker.
    val state = rememberTimePickerState(initialHour = initial.hour, initialMinute = initial.minute, is24Hour = true)
    // OK builds a LocalTime from the picker's hour and minute with zero seconds, so picking 7 and
    // 5 gives 07:05; the dialog stays up until the caller removes it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(LocalTime(state.hour, state.minute)) },
                content = ComposableSingletonsCommon.timeOkText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsCommon.timeCancelText) },
        text = { TimePicker(state) },
    )
}

/** Asks to confirm [text] under [title]; OK runs [onConfirm]. */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onConfirm only runs the action; the caller must also stop showing the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm, content = ComposableSingletonsCommon.confirmOkText) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsCommon.confirmCancelText) },
    )
}
