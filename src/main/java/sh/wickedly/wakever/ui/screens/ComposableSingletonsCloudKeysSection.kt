/*
 * Holds composable lambdas that each show one localized string as a Text, kept as single shared
 * instances for use as button content or field labels.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R

/**
 * These are vals in an object, so each lambda is built once and the same instance is reused
 * wherever it is passed.
 */
object ComposableSingletonsCloudKeysSection {
  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so the eight lambdas
   * with this type can be passed directly as button content.
   */
  internal val retryText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_keys_retry))  }

  internal val setPassphraseText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_set))  }

  internal val enterPassphraseText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_enter))  }

  internal val forgotPassphraseText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_forgot))  }

  internal val lockText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_lock))  }

  internal val resetText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_reset))  }

  /**
   * stringResource resolves during composition, so the text follows the current locale and
   * configuration.
   */
  internal val okText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ok))  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))  }

  /**
   * With no receiver, this lambda and the next one match the label slot of Material 3 text fields.
   */
  internal val passphraseLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_label))  }

  internal val confirmPassphraseLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.cloud_passphrase_confirm_label))  }
}
