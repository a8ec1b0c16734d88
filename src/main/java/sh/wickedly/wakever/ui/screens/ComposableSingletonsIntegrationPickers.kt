/*
 * Keeps composable lambdas as vals of one object, so each lambda is built once and every caller
 * gets the same instance rather than a new one per composition. Most wrap a single Text for slots;
 * two pass their arguments to screen composables.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmSound

// Shared composable lambdas used by the integration pickers.
object ComposableSingletonsIntegrationPickers {
    /**
     * Passes the current sound and pick callback unchanged to SpotifyTab; the ColumnScope receiver
     * means it runs inside a Column.
     */
    internal val spotifyTab: @Composable ColumnScope.(AlarmSound, (AlarmSound) -> Unit) -> Unit = { current, onPick ->
        SpotifyTab(current, onPick)
    }
    /**
     * The RowScope receiver fits content slots that take a RowScope lambda.
     */
    internal val spotifyLinkText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.spotify_link))
    }
    internal val pasteLinkLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.spotify_paste_link))
    }
    internal val useLinkText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.sound_use_link))
    }
    internal val unlinkText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.spotify_unlink))
    }
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    /**
     * A literal, not a string resource, so it stays the same in every locale.
     */
    internal val spotifyTitle: @Composable () -> Unit = {
        Text("Spotify")
    }
    internal val unlinkQuestionText: @Composable () -> Unit = {
        Text(stringResource(R.string.spotify_unlink_question))
    }
    /**
     * Passes the current Bluetooth output and change callback through to PlugChooser.
     */
    internal val plugChooser: @Composable ColumnScope.(AlarmOutput.Bluetooth, (AlarmOutput.Bluetooth) -> Unit) -> Unit = { current, onChange ->
        PlugChooser(current, onChange)
    }
}
