package sh.wickedly.wakever.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import sh.wickedly.wakever.R

/**
 * Each lambda is created once with this object, so callers pass the same instance on every
 * recomposition instead of a new one.
 */
internal object ComposableSingletonsCommon {
    /**
     * Empty slot content, for places that require a RowScope lambda but should show nothing.
     */
    @JvmField
    val lambda1613285722: @Composable RowScope.() -> Unit = {
        // Renders nothing
    }

    @JvmField
    val lambda2071894807: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

    @JvmField
    val lambda1854905158: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }

    @JvmField
    val lambda2005556540: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    @JvmField
    val lambda591591430: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }

    @JvmField
    val lambda1544291772: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
}
