/*
 * Stores composable lambdas as top-level values, each showing one localized string resource as
 * Text, so the challenge title and the cancel and OK labels can be passed as slot content.
 */
package sh.wickedly.wakever.alarm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R

// Empty composable content.
val emptyAlarmScreenContent: @Composable () -> Unit = {}

val challengeTitleText: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.challenge_title))
}

/**
 * The RowScope receiver lets this lambda fill a row-scoped content slot, such as a button's.
 */
val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.cancel))
}

val okButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.ok))
}

val okButtonLabelDelayed: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.ok))
}
