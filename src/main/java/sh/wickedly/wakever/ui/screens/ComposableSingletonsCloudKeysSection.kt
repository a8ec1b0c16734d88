package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R

/**
 * Each lambda captures nothing, so one shared instance serves every composition and nothing is
 * allocated per recomposition.
 */
object ComposableSingletonsCloudKeysSection {
  /**
   * The RowScope receiver fits row-content slots. The text is looked up at composition time, so it
   * follows the current locale and configuration.
   */
  internal val `lambda$1566780547`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_keys_retry))  }

  internal val `lambda$-2116063748`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_set))  }

  internal val `lambda$1610931325`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_enter))  }

  internal val `lambda$-137837637`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_forgot))  }

  internal val `lambda$-705809860`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_lock))  }

  internal val `lambda$-291168347`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_reset))  }

  internal val `lambda$-1085607566`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ok))  }

  internal val `lambda$-1241588108`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))  }

  /**
   * No receiver, for plain composable slots.
   */
  internal val `lambda$-1818763126`: @Composable () -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_label))  }

  internal val `lambda$-736515620`: @Composable () -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_confirm_label))  }
}
