/*
 * Holds ready-made composable lambdas that each render one Text, for screens to pass into button
 * and field slots. Each is a val on a singleton object, so every caller gets the same lambda
 * instance. Texts are looked up with stringResource while composing, so they follow the current
 * locale.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R

object ComposableSingletonsLightScreens {
    /**
     * The RowScope receiver matches the content slot of row-based composables such as Material
     * buttons, though the lambda itself uses nothing from the scope.
     */
    internal val onText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.on),
        )
    }
    internal val offText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.off),
        )
    }
    internal val googleHomeLinkText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.google_home_link),
        )
    }
    internal val unlinkText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.spotify_unlink),
        )
    }
    /**
     * Having no receiver, it fits slots typed as plain composable lambdas, such as a text field
     * label.
     */
    internal val addressLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dirigera_address),
        )
    }
    internal val pairText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.dirigera_pair),
        )
    }
    /**
     * This is a fixed literal rather than a resource, so it reads the same in every locale.
     */
    internal val urlLabel: @Composable () -> Unit = {
        Text(text = "URL")
    }
    internal val secretLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.webhook_secret),
        )
    }
    internal val namesLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.webhook_names),
        )
    }
    internal val saveText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.save),
        )
    }
    internal val testText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.webhook_test),
        )
    }
    /**
     * Unlike the others, it sets its color to the theme's onSurfaceVariant instead of inheriting
     * the surrounding content color.
     */
    internal val lightOffText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.light_off),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
