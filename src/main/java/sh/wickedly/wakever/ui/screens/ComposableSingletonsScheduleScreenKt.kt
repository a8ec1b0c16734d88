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
  internal val `lambda$730428865`: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.new_schedule),
         )
  }

  /**
   * AutoMirrored arrows flip in right-to-left layouts, so previous and next still point toward the
   * start and end edges. The content description is what accessibility services announce.
   */
  internal val `lambda$_969939694`: @Composable () -> Unit = {
    Icon(
         imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
         contentDescription = stringResource(id = R.string.previous),
         )
  }

  internal val `lambda$986997385`: @Composable () -> Unit = {
    Icon(
         imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
         contentDescription = stringResource(id = R.string.next),
         )
  }

  /**
   * This icon has no visible text, so its content description is the only label screen readers
   * get.
   */
  internal val `lambda$_222502888`: @Composable () -> Unit = {
    Icon(
         imageVector = Icons.Filled.MoreVert,
         contentDescription = stringResource(id = R.string.more),
         )
  }

  internal val `lambda$_1820778161`: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.new_schedule),
         )
  }

  internal val `lambda$_381869512`: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.rename),
         )
  }

  internal val `lambda$_1619638892`: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.make_primary),
         )
  }

  internal val `lambda$341899069`: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.delete),
         )
  }

  internal val `lambda$_1182936873`: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.manage_shift_types),
         )
  }

  internal val `lambda$_1984004234`: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.schedule_from_calendar),
         )
  }

  internal val `lambda$_931962169`: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.done),
         )
  }

  /**
   * maxLines = 1 here and in the rhythm label below keeps the text on one line instead of wrapping
   * when the space is narrow.
   */
  internal val `lambda$329354864`: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.paint_mode),
         maxLines = 1,
         )
  }

  internal val `lambda$368385255`: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.rhythm),
         maxLines = 1,
         )
  }

  internal val `lambda$96129827`: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.save),
         )
  }

  internal val `lambda$_1943029310`: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.remove_cycle),
         )
  }

  internal val `lambda$595399101`: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.cancel),
         )
  }

  internal val `lambda$_1461385796`: @Composable () -> Unit = {
    Text(
         text = stringResource(id = R.string.set_cycle),
         )
  }

  internal val `lambda$640210221`: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.cycle_no_statement),
         )
  }

  internal val `lambda$_1433810581`: @Composable RowScope.() -> Unit = {
    Text(
         text = stringResource(id = R.string.cancel),
         )
  }
}
