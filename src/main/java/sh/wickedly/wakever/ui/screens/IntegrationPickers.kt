/*
 * Two pickers used inside an alarm's settings: SpotifyTab turns a pasted link into an AlarmSound
 * through the container's spotify service and tracks whether the account is linked, and
 * PlugChooser lists the plugs from the container's lights service as radio options for a Bluetooth
 * output. Neither keeps the chosen value itself. Each sends a new AlarmSound or
 * AlarmOutput.Bluetooth through its callback and redraws from the `current` value it is given
 * back. The plug list loads asynchronously and starts empty, so only the none option shows until
 * the load finishes.
 */
package sh.wickedly.wakever.ui.screens

import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import sh.wickedly.wakever.R
import sh.wickedly.wakever.container
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmSound
import sh.wickedly.wakever.ui.components.FlatRow
import kotlinx.coroutines.launch

/**
 * The sound picker's Spotify tab: links or (after asking) unlinks the account and takes a pasted
 * Spotify link (or spotify: URI) as the alarm's sound; a picked playlist shows its name and can
 * shuffle.
 */
@Composable
fun SpotifyTab(current: AlarmSound, onPick: (AlarmSound) -> Unit) {
    val context = LocalContext.current
    val spotify = context.container.spotify
    // Collected from a flow, so the status text and the link or unlink button switch as soon as
    // the service changes it; collection pauses while the lifecycle is below started.
    val linked by spotify.linked.collectAsStateWithLifecycle()
    // Null when the current sound is of another kind; the field then starts empty, and the
    // playlist line and shuffle switch stay hidden.
    val picked = current as? AlarmSound.Spotify
    // rememberSaveable keeps a half-typed link across recreation. The initial value is read only
    // on first composition, so a later change of `current` does not refill the field.
    var link by rememberSaveable { mutableStateOf(picked?.uri.orEmpty()) }
    // Plain remember, so an open unlink confirmation is not restored after recreation.
    var asking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Parsed on every recomposition, so the Use button's enabled state follows each keystroke; a
    // null result disables it.
    val sound = spotify.parseLink(link)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(if (linked) R.string.spotify_linked else R.string.spotify_not_linked),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (linked) {
            TextButton(onClick = { asking = true }, content = ComposableSingletonsIntegrationPickers.unlinkText)
        } else {
            // Walks the baseContext chain from the composition's context until it meets a
            // ComponentActivity, which link() takes. The chain must hold one, or first() throws
            // NoSuchElementException.
            Button(
                // The sound picker lies in a sheet whose context wraps the activity.
                onClick = { spotify.link(generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<ComponentActivity>().first()) },
                content = ComposableSingletonsIntegrationPickers.spotifyLinkText,
            )
        }
        OutlinedTextField(
            value = link,
            onValueChange = { link = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsIntegrationPickers.pasteLinkLabel,
            singleLine = true,
        )
        Button(
            onClick = {
                if (sound != null) scope.launch {
                    // The name lookup suspends, hence the launch in the remembered scope. If it
                    // yields null, the old name is kept only when the new link has the same URI as
                    // the picked sound; otherwise the name is empty. Shuffle is carried over from
                    // the previous pick, so pasting a new playlist over a shuffled one keeps
                    // shuffle on.
                    val name = spotify.name(sound.uri) ?: picked?.takeIf { it.uri == sound.uri }?.name.orEmpty()
                    onPick(sound.copy(name = name, shuffle = picked?.shuffle ?: false))
                }
            },
            enabled = sound != null,
            content = ComposableSingletonsIntegrationPickers.useLinkText,
        )
        // These rows read `picked`, the sound already chosen, not the text being typed. A URI such
        // as spotify:playlist:abc shows them, while spotify:track:abc does not.
        if (picked != null && picked.uri.startsWith("spotify:playlist:")) {
            Text(stringResource(R.string.spotify_playlist_meta, picked.name), style = MaterialTheme.typography.bodyMedium)
            // Toggling shuffle sends a copy of the picked sound at once, without pressing Use.
            FlatRow(
                stringResource(R.string.spotify_shuffle),
                trailing = { Switch(picked.shuffle, { onPick(picked.copy(shuffle = it)) }) },
            )
        }
    }
    if (asking) {
        // Confirming unlinks and closes the dialog; a dismiss or Cancel only closes it.
        AlertDialog(
            onDismissRequest = { asking = false },
            confirmButton = {
                TextButton(
                    onClick = { spotify.unlink(); asking = false },
                    content = ComposableSingletonsIntegrationPickers.unlinkText,
                )
            },
            dismissButton = {
                TextButton(onClick = { asking = false }, content = ComposableSingletonsIntegrationPickers.cancelText)
            },
            title = ComposableSingletonsIntegrationPickers.spotifyTitle,
            text = ComposableSingletonsIntegrationPickers.unlinkQuestionText,
        )
    }
}

/**
 * The smart plug of a Bluetooth output: none, or one of the plugs the light backends know,
 * switched on ahead of the alarm.
 */
@Composable
fun PlugChooser(current: AlarmOutput.Bluetooth, onChange: (AlarmOutput.Bluetooth) -> Unit) {
    val lights = LocalContext.current.container.lights
    // Keyed on `lights`, so the load reruns if the service instance changes. Any exception from
    // plugs() becomes an empty list, which leaves only the none option.
    val plugs by produceState(emptyList<Pair<String, String>>(), lights) {
        value = runCatching { lights.plugs() }.getOrDefault(emptyList())
    }
    Column {
        Text(stringResource(R.string.output_plug), style = MaterialTheme.typography.titleSmall)
        Text(
            stringResource(R.string.output_plug_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The none row is selected exactly when plug is null. Each pick sends a copy of the output
        // with only plug changed.
        PlugOption(stringResource(R.string.output_plug_none), current.plug == null) { onChange(current.copy(plug = null)) }
        // Each pair is (id, name). A stored plug id that is not in the loaded list leaves every
        // row unselected.
        plugs.forEach { (id, name) ->
            PlugOption(name, current.plug == id) { onChange(current.copy(plug = id)) }
        }
    }
}

/**
 * The whole row is selectable with the radio-button role, so a tap anywhere on it picks the
 * option, and accessibility services read the row as one radio item.
 */
@Composable
private fun PlugOption(name: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick leaves the tap to the row's selectable modifier, so the button does not
        // handle it a second time.
        RadioButton(selected = selected, onClick = null)
        Text(name, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium)
    }
}
