package sh.wickedly.wakever.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A bottom-bar tab of the nav host. Equality covers route, label and icon.
 */
internal data class Tab(val route: String, val label: Int, val icon: ImageVector)
