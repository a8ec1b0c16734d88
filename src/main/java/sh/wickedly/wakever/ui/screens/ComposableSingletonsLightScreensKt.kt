package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R

/**
 * Each val holds one composable lambda, built once when the object is first used and then reused
 * as the same instance wherever it is passed.
 */
object ComposableSingletonsLightScreens {
    internal val `lambda$143133323`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.on),
        )
    }
    internal val `lambda$626573634`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.off),
        )
    }
    internal val `lambda$-73037212`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.google_home_link),
        )
    }
    internal val `lambda$-432739382`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.spotify_unlink),
        )
    }
    internal val `lambda$-235837701`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dirigera_address),
        )
    }
    internal val `lambda$-719074223`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.dirigera_pair),
        )
    }
    /**
     * This label is a fixed literal, so it reads the same in every locale, unlike the
     * resource-backed labels around it.
     */
    internal val `lambda$1129760879`: @Composable () -> Unit = {
        Text(text = "URL")
    }
    internal val `lambda$1525921318`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.webhook_secret),
        )
    }
    internal val `lambda$-2045755545`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.webhook_names),
        )
    }
    internal val `lambda$117446569`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.save),
        )
    }
    internal val `lambda$1659475115`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.webhook_test),
        )
    }
    /**
     * Uses onSurfaceVariant, so this text takes the current theme's muted color instead of the
     * surrounding content color.
     */
    internal val `lambda$-1143946895`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.light_off),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
