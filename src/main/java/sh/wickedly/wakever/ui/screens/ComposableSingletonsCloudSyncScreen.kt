/*
 * Holds one shared composable lambda per cloud sync button label, each built once when the object
 * first loads and then reused. The RowScope receiver matches the content slot of Material3
 * buttons, so a caller can pass a lambda as a button's content. Each lambda draws a single Text.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R

/**
 * Each lambda calls stringResource only when it is composed, not when the object loads, so the
 * label follows the current locale.
 */
internal object ComposableSingletonsCloudSyncScreen {
    // Sign-in button label
    internal val signInText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.cloud_sign_in)) }

    // Sync-now button label
    internal val syncNowText: @Composable (RowScope.() -> Unit) =
        { Text(stringResource(R.string.cloud_sync_now)) }

    // Sign-out outlined button label
    internal val signOutText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.cloud_sign_out)) }

    // Sign-in-again button label
    internal val signInAgainText: @Composable (RowScope.() -> Unit) =
        { Text(stringResource(R.string.cloud_sign_in_again)) }

    // Keep-this-device outlined button label
    internal val keepThisDeviceText: @Composable (RowScope.() -> Unit) =
        { Text(stringResource(R.string.cloud_keep_this_device)) }

    // Keep-server button label
    internal val keepServerText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.cloud_keep_server)) }
}
