package sh.wickedly.wakever.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file. Equality covers route, label and icon.
 */
private data class Tab(val route: String, val label: Int, val icon: ImageVector)
