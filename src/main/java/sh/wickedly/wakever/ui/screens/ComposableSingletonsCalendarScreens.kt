/*
 * Holds fixed composable lambdas that each draw one icon or text from string resources. None
 * captures outside values, so each is built once when the object initializes and the same instance
 * is reused on every recomposition. Lambdas with RowScope or ColumnScope receivers fit slots that
 * run inside a Row or Column; the rest take no receiver.
 */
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
   * The sync_now string is the icon's content description, so accessibility services read it
   * aloud.
   */
  internal val syncNowIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Refresh, stringResource(R.string.sync_now))
    }

  internal val allowText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.allow))
    }

  /**
   * Has the same body as deleteRuleIcon; changing one does not change the other.
   */
  internal val deleteFeedIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Delete, stringResource(R.string.delete))
    }

  internal val addLinkText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.calendar_add_link))
    }

  internal val addText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.add))
    }

  internal val cancelText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.cancel))
    }

  /**
   * Shows the same text as addLinkText but takes no RowScope receiver, so it fits plain composable
   * slots.
   */
  internal val addLinkTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.calendar_add_link))
    }

  internal val nameLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.name))
    }

  internal val linkLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.calendar_link))
    }

  /**
   * Only slots that expect a ColumnScope receiver accept this lambda.
   */
  internal val noneLinkedText: @Composable ColumnScope.() -> Unit = {
      Text(stringResource(R.string.calendar_none_linked))
    }

  internal val titleContainsLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.calendar_title_contains))
    }

  internal val deleteRuleIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Delete, stringResource(R.string.delete))
    }

  internal val addRuleText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.calendar_add_rule))
    }

  internal val saveText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.save))
    }
}
