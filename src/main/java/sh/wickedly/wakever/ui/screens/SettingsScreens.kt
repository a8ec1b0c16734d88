package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sh.wickedly.wakever.R
import sh.wickedly.wakever.ui.Routes
import sh.wickedly.wakever.ui.components.BackTopBar
import sh.wickedly.wakever.ui.components.FlatRow

/** The settings hub's rows: route and label. */
private val hubRows = listOf(
    Routes.SHIFT_TYPES to R.string.shift_types,
    Routes.PROFILES to R.string.day_profiles,
    Routes.CATEGORIES to R.string.categories,
    Routes.GROUPS to R.string.groups,
    Routes.CALENDARS to R.string.calendars,
    Routes.LIGHTS to R.string.lights,
    Routes.CLOUD to R.string.cloud_sync,
    Routes.RELIABILITY to R.string.reliability_title,
    Routes.UPDATES to R.string.updates,
)

/** The settings tab: one row per settings page; [onOpen] gets the page's route. */
@Composable
fun SettingsScreen(onOpen: (String) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(
            stringResource(R.string.tab_settings),
            Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        hubRows.forEach { (route, label) ->
            FlatRow(
                title = stringResource(label),
                trailing = arrowRightIcon,
                onClick = { onOpen(route) },
            )
        }
    }
}

/** One settings section by [id]. */
@Composable
fun SettingsSectionScreen(id: String, onBack: () -> Unit) {
    // Content: issue "settings"
    BackTopBar(stringResource(R.string.tab_settings), onBack)
}

@Composable
fun ShiftTypesScreen(onBack: () -> Unit) {
    // Content: issue "settings"
    BackTopBar(stringResource(R.string.shift_types), onBack)
}

@Composable
fun ProfilesScreen(onBack: () -> Unit) {
    // Content: issue "settings"
    BackTopBar(stringResource(R.string.day_profiles), onBack)
}

@Composable
fun CategoriesScreen(onBack: () -> Unit) {
    // Content: issue "settings"
    BackTopBar(stringResource(R.string.categories), onBack)
}

@Composable
fun GroupsScreen(onBack: () -> Unit) {
    // Content: issue "settings"
    BackTopBar(stringResource(R.string.groups), onBack)
}

@Composable
fun UpdatesScreen(onBack: () -> Unit) {
    // Content: issue "settings"
    BackTopBar(stringResource(R.string.updates), onBack)
}
