/*
 * Holds OK, Clear and Cancel button labels as lambdas created once when the object initializes;
 * each resolves its text from string resources when composed, so it follows the current locale.
 */
package sh.wickedly.wakever.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import sh.wickedly.wakever.R

internal object ComposableSingletonsDatePicker {
    @JvmField
    val okText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }

    @JvmField
    val clearText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.clear))
    }

    @JvmField
    val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
}
