package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R

/**
 * Shared, capture-free composable lambdas used by the calendar screens.
 */
internal object ComposableSingletonsCalendarScreens {

  /**
   * Captures nothing, so this one instance serves every recomposition. The label is resolved from
   * resources during composition, so it follows the current locale.
   */
  internal val `lambda$_1019300638`: @Composable () -> Unit = {
      Icon(Icons.Filled.Refresh, stringResource(R.string.sync_now))
    }

  /**
   * The RowScope receiver limits this to slots whose content is laid out in a row.
   */
  internal val `lambda$_217736254`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.allow))
    }

  /**
   * The delete label doubles as the icon's content description, which accessibility services read
   * aloud.
   */
  internal val `lambda$1520448001`: @Composable () -> Unit = {
      Icon(Icons.Filled.Delete, stringResource(R.string.delete))
    }

  internal val `lambda$_1916715203`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.calendar_add_link))
    }

  internal val `lambda$_717456278`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.add))
    }

  internal val `lambda$_1050099416`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.cancel))
    }

  internal val `lambda$1387376771`: @Composable () -> Unit = {
      Text(stringResource(R.string.calendar_add_link))
    }

  internal val `lambda$524452434`: @Composable () -> Unit = {
      Text(stringResource(R.string.name))
    }

  internal val `lambda$_138874373`: @Composable () -> Unit = {
      Text(stringResource(R.string.calendar_link))
    }

  /**
   * The ColumnScope receiver limits this to slots whose content is laid out in a column.
   */
  internal val `lambda$_315512027`: @Composable ColumnScope.() -> Unit = {
      Text(stringResource(R.string.calendar_none_linked))
    }

  internal val `lambda$1341936825`: @Composable () -> Unit = {
      Text(stringResource(R.string.calendar_title_contains))
    }

  internal val `lambda$_35646667`: @Composable () -> Unit = {
      Icon(Icons.Filled.Delete, stringResource(R.string.delete))
    }

  internal val `lambda$334936585`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.calendar_add_rule))
    }

  internal val `lambda$_167769996`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.save))
    }
}
