package sh.wickedly.wakever.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R
import sh.wickedly.wakever.ui.components.BackTopBar

/** Light backends: Dirigera hub, Google Home, webhook. */
@Composable
fun LightsScreen(onBack: () -> Unit) {
    // Content: issue "lights"
    BackTopBar(stringResource(R.string.lights), onBack)
}
