/*
 * Lays out every screen of the app in one Scaffold whose bottom bar shows only while a tab
 * destination is current; every other route is pushed on top and gets one shared back action. The
 * current back-stack entry is observed as state, so the bar, its selection and its visibility
 * recompose after each navigate or pop. Screens get the view model where they need it, a back
 * callback, or a callback that takes a route string and navigates to it. Detail routes read their
 * id from the entry's arguments.
 */
package sh.wickedly.wakever.ui

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import sh.wickedly.wakever.R
import sh.wickedly.wakever.ui.screens.AlarmEditScreen
import sh.wickedly.wakever.ui.screens.AlarmsScreen
import sh.wickedly.wakever.ui.screens.CalendarsScreen
import sh.wickedly.wakever.ui.screens.CategoriesScreen
import sh.wickedly.wakever.ui.screens.CloudSyncScreen
import sh.wickedly.wakever.ui.screens.GroupsScreen
import sh.wickedly.wakever.ui.screens.LightsScreen
import sh.wickedly.wakever.ui.screens.ProfilesScreen
import sh.wickedly.wakever.ui.screens.ReliabilityScreen
import sh.wickedly.wakever.ui.screens.ScheduleCalendarScreen
import sh.wickedly.wakever.ui.screens.ScheduleScreen
import sh.wickedly.wakever.ui.screens.SettingsScreen
import sh.wickedly.wakever.ui.screens.SettingsSectionScreen
import sh.wickedly.wakever.ui.screens.ShiftTypesScreen
import sh.wickedly.wakever.ui.screens.UpdatesScreen

/** The bottom bar's tabs, in order. */
private val tabs = listOf(
    Tab(Routes.SCHEDULE, R.string.tab_schedule, Icons.Filled.DateRange),
    Tab(Routes.ALARMS, R.string.tab_alarms, Icons.Filled.Notifications),
    Tab(Routes.SETTINGS, R.string.tab_settings, Icons.Filled.Settings),
)

/**
 * The app's screens: the three tabs in a bottom bar (shown on the tabs themselves) and a
 * destination for every [Routes] entry.
 */
@Composable
fun WakeverNavHost(vm: WakeverViewModel) {
    // Remembered, so the same controller and its back stack survive recomposition.
    val nav = rememberNavController()
    // Observed as state; each navigate or pop yields a new entry and recomposes the bar below.
    val entry by nav.currentBackStackEntryAsState()
    val destination = entry?.destination
    // True only when the current route equals one of the tab routes; a null destination, as before
    // the first entry exists, compares to null and hides the bar.
    val onTab = tabs.any { it.route == destination?.route }
    // Pops only the top entry, returning a pushed screen to whatever opened it.
    val back: () -> Unit = { nav.popBackStack() }

    Scaffold(
        bottomBar = {
            if (onTab) {
                NavigationBar {
                    // A tab counts as selected when its route appears anywhere in the current
                    // destination's hierarchy, not only on the destination itself.
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = destination?.hierarchy?.any { it.route == tab.route } == true,
                            onClick = {
                                nav.navigate(tab.route) {
                                    // One copy of each tab on the stack, its state kept.
                                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                    // Tapping the tab already shown does not put a second copy of
                                    // it on top.
                                    launchSingleTop = true
                                    // Brings back the state that was saved when another tab popped
                                    // this one off.
                                    restoreState = true
                                }
                            },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(stringResource(tab.label)) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = Routes.SCHEDULE,
            modifier = Modifier.padding(padding).consumeWindowInsets(padding),
        ) {
            // ScheduleScreen hands back a route string, so it can open any destination in this
            // graph.
            composable(Routes.SCHEDULE) { ScheduleScreen(vm) { nav.navigate(it) } }
            // Routes.edit turns an alarm id into the route that matches Routes.EDIT.
            composable(Routes.ALARMS) { AlarmsScreen(vm, onEdit = { nav.navigate(Routes.edit(it)) }) }
            composable(Routes.SETTINGS) { SettingsScreen(onOpen = { nav.navigate(it) }) }
            // The id is declared as a Long; if the arguments are missing, the screen gets 0.
            composable(
                Routes.EDIT,
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { AlarmEditScreen(vm, it.arguments?.getLong("id") ?: 0L, back) }
            composable(
                Routes.SCHEDULE_CALENDAR,
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { ScheduleCalendarScreen(it.arguments?.getLong("id") ?: 0L, back) }
            // The section id is a string; missing arguments give an empty string, and the section
            // screen can navigate further by route.
            composable(
                Routes.SETTINGS_SECTION,
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { SettingsSectionScreen(it.arguments?.getString("id").orEmpty(), back) { r -> nav.navigate(r) } }
            // These screens take only the back action and get their data elsewhere.
            composable(Routes.SHIFT_TYPES) { ShiftTypesScreen(back) }
            composable(Routes.PROFILES) { ProfilesScreen(back) }
            composable(Routes.CATEGORIES) { CategoriesScreen(back) }
            composable(Routes.GROUPS) { GroupsScreen(back) }
            composable(Routes.CALENDARS) { CalendarsScreen(back) }
            composable(Routes.LIGHTS) { LightsScreen(back) }
            composable(Routes.CLOUD) { CloudSyncScreen(back) }
            composable(Routes.RELIABILITY) { ReliabilityScreen(back) }
            composable(Routes.UPDATES) { UpdatesScreen(back) }
        }
    }
}
