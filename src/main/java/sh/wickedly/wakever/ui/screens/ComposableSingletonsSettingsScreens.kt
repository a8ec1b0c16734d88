/*
 * Holds fixed pieces of the settings screens as top-level composable lambdas, so each one is built
 * once and the same instance can be passed to a slot parameter on every recomposition. Lambdas
 * with a RowScope receiver fit row-shaped content slots such as button bodies, while the ones
 * without a receiver fit label, title or icon slots. Every text except the chevron is read from
 * string resources during composition, so it follows the current locale.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import sh.wickedly.wakever.R

/**
 * A null content description marks the arrow as decorative, so accessibility services skip it.
 */
internal val arrowRightIcon: @Composable() () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
    )
}

/**
 * The chevron is a literal character, not a resource, so it is not translated; the end padding
 * leaves 8 dp after it.
 */
internal val chevronText: @Composable() () -> Unit = {
    Text(
        text = "›",
        modifier = Modifier.padding(end = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.headlineSmall,
    )
}

/**
 * The RowScope receiver lets this lambda be passed directly as the content of a row-based button
 * slot.
 */
internal val dialogSaveText: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.save))
}

internal val dialogDeleteText: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.delete))
}

internal val dialogCancelText: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
}

internal val nameLabel: @Composable() () -> Unit = {
    Text(text = stringResource(R.string.name))
}

/**
 * Unlike the arrow, this icon has a content description, so screen readers announce it as the
 * delete action.
 */
internal val deleteGroupIcon: @Composable() () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = stringResource(R.string.delete))
}

internal val saveTextButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.save))
}

internal val cancelTextButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
}

internal val categoryText: @Composable() () -> Unit = {
    Text(text = stringResource(R.string.category))
}

internal val nameText: @Composable() () -> Unit = {
    Text(text = stringResource(R.string.name))
}

internal val deleteCategoryIcon: @Composable() () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = stringResource(R.string.delete))
}

internal val updateInstallTextButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.update_install))
}

internal val fixTextButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.fix))
}

internal val updateCheckTextOutlinedButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.update_check))
}

internal val backupExportTextOutlinedButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.backup_export))
}

internal val backupImportTextOutlinedButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.backup_import))
}

internal val backupImportTextButton: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.backup_import))
}

/**
 * Having no RowScope receiver, this text and the confirm text below fit any composable slot that
 * takes no receiver.
 */
internal val backupImportText: @Composable() () -> Unit = {
    Text(text = stringResource(R.string.backup_import))
}

internal val backupImportConfirmText: @Composable() () -> Unit = {
    Text(text = stringResource(R.string.backup_import_confirm))
}

/**
 * This shows the same cancel string as dialogCancelText, and its receiver limits it to row-scoped
 * slots.
 */
internal val importCancelText: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
}
