/*
 * Holds fixed composable lambdas for the alarm edit screen: two icons and several text labels,
 * each reading a localized string resource when composed. Because they are stored vals in an
 * object, callers pass the same lambda instance on every recomposition instead of building a new
 * one.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R

/* Shared composable lambdas used by the alarm edit screen. */
object ComposableSingletonsAlarmEditScreenKt {
    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and the content description gives
     * accessibility services a spoken label.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete))
    }

    /**
     * The RowScope receiver lets this fill row-scoped content slots, such as a button's content.
     */
    val saveText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.save),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * The ColumnScope receiver means it fits only column-scoped slots.
     */
    val calendarNoneLinkedText: @Composable ColumnScope.() -> Unit = {
        Text(
            stringResource(R.string.calendar_none_linked),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    val calendarTitleFilterText: @Composable () -> Unit = {
        Text(stringResource(R.string.calendar_title_filter))
    }

    val calendarTitleFilterHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.calendar_title_filter_hint))
    }

    val alarmVolumeResetText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.alarm_volume_reset))
    }
    /**
     * This shows the same alarm_volume_reset string as the lambda above.
     */
    val minVolumeResetText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.alarm_volume_reset))
    }

    /**
     * This and the next two lambdas all show R.string.remove.
     */
    val removeStageText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remove))
    }
    val removeExtraOutputText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remove))
    }
    val removeFallbackOutputText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remove))
    }
}
