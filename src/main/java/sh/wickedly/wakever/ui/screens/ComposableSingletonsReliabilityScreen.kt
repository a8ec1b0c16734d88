/*
 * Keeps two shared composable lambdas, each rendering a localized Text with a RowScope receiver so
 * it fits row-based slots such as button content. Both live on one object, so the same instances
 * are reused.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R

object ComposableSingletonsReliabilityScreen {
    internal val openOemSettingsText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.open_oem_settings),
        )
    }
    internal val testAlarmNowText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.test_alarm_now),
        )
    }
}
