/*
 * Holds the fixed text and icon content for the schedule screen as composable lambdas inside one
 * object, so each lambda is created once and the same instance is returned every time it is read.
 * The lambdas with a RowScope receiver fit row-based content slots such as Material 3 buttons; the
 * others fit slots that take no receiver. Every label is looked up with stringResource when it is
 * composed, so it follows the current locale.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R

/**
 * Shared composable lambdas for the schedule screen's buttons, icons and menu entries.
 */
internal object ComposableSingletonsScheduleScreen {
  /**
   * Shows the same string as newScheduleText, but a lambda with a RowScope receiver cannot be
   * passed where a plain lambda is expected, so both forms are kept.
   */
  internal val newScheduleButtonText: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.new_schedule),
         )
  }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts, so "previous" keeps pointing backward
   * in reading order; the content description gives screen readers a label for the icon.
   */
  internal val previousIcon: @Composable () -> Unit = {
    Icon(
         imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
         contentDescription = stringResource(id = R.string.previous),
         )
  }

  internal val nextIcon: @Composable () -> Unit = {
    Icon(
         imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
         contentDescription = stringResource(id = R.string.next),
         )
  }

  internal val moreIcon: @Composable () -> Unit = {
    Icon(
         imageVector = Icons.Filled.MoreVert,
         contentDescription = stringResource(id = R.string.more),
         )
  }

  internal val newScheduleText: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.new_schedule),
         )
  }

  internal val renameText: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.rename),
         )
  }

  internal val makePrimaryText: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.make_primary),
         )
  }

  internal val deleteText: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.delete),
         )
  }

  internal val manageShiftTypesText: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.manage_shift_types),
         )
  }

  internal val fromCalendarText: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.schedule_from_calendar),
         )
  }

  internal val doneText: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.done),
         )
  }

  /**
   * With maxLines = 1, a label too long for the row is clipped by Text's default overflow rather
   * than wrapping onto a second line.
   */
  internal val paintModeText: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.paint_mode),
         maxLines = 1,
         )
  }

  internal val rhythmText: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.rhythm),
         maxLines = 1,
         )
  }

  internal val saveText: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.save),
         )
  }

  internal val removeCycleText: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.remove_cycle),
         )
  }

  /**
   * This has the same content as nameCancelText, but each is a separate lambda instance.
   */
  internal val cycleCancelText: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.cancel),
         )
  }

  internal val setCycleTitle: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.set_cycle),
         )
  }

  internal val noStatementText: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.cycle_no_statement),
         )
  }

  internal val nameCancelText: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.cancel),
         )
  }
}
