/*
 * Holds a plus sign and the R.string.done label as lambdas created once and shared, each styled
 * from the current MaterialTheme when composed.
 */
package sh.wickedly.wakever.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import sh.wickedly.wakever.R

internal object ComposableSingletonsUi {
    /**
     * The plus sign is a literal rather than a resource and takes the theme's primary color.
     */
    @JvmField
    val plusText: @Composable () -> Unit = {
        Text("+", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
    }

    @JvmField
    val doneText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.done),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
