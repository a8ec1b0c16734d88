/*
 * Holds reusable composable lambdas for an empty row slot, a back arrow and OK or Cancel labels,
 * each created once when the object initializes and shared by every caller.
 */
package sh.wickedly.wakever.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import sh.wickedly.wakever.R

internal object ComposableSingletonsCommon {
    /**
     * Fills a RowScope slot when nothing should appear there.
     */
    @JvmField
    val noActions: @Composable RowScope.() -> Unit = {
        // Renders nothing
    }

    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and the resolved description gives
     * screen readers a label.
     */
    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

    @JvmField
    val timeOkText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }

    @JvmField
    val timeCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    @JvmField
    val confirmOkText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }

    @JvmField
    val confirmCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
}
