package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R

/**
 * Both lambdas take a RowScope receiver, so they fit Row-scoped content slots; their text is read
 * from resources on each composition.
 */
object ComposableSingletonsReliabilityScreen {
    internal val `lambda$-185492007`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.open_oem_settings),
        )
    }
    internal val `lambda$34964464`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.test_alarm_now),
        )
    }
}
