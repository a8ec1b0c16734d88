package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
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

/**
 * The sound picker's Spotify tab: shows whether Spotify is linked and takes a pasted Spotify
 * link (or spotify: URI) as the alarm's sound.
 */
@Composable
fun SpotifyTab(current: AlarmSound, onPick: (AlarmSound) -> Unit) {
    val spotify = LocalContext.current.container.spotify
    val linked by spotify.linked.collectAsStateWithLifecycle()
    val picked = current as? AlarmSound.Spotify
    var link by rememberSaveable { mutableStateOf(picked?.uri.orEmpty()) }
    val uri = spotifyUri(link)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Linking and unlinking the account: issue "Spotify"
        Text(
            stringResource(if (linked) R.string.spotify_linked else R.string.spotify_not_linked),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = link,
            onValueChange = { link = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsIntegrationPickers.lambda911448604,
            singleLine = true,
        )
        Button(
            onClick = {
                if (uri != null) {
                    onPick(AlarmSound.Spotify(uri = uri, name = picked?.takeIf { it.uri == uri }?.name.orEmpty()))
                }
            },
            enabled = uri != null,
            content = ComposableSingletonsIntegrationPickers.lambda1558976985,
        )
    }
}

/**
 * A Spotify URI from a pasted link: `spotify:<kind>:<id>` as is, or
 * `https://open.spotify.com/<kind>/<id>` (query and locale prefix dropped); null otherwise.
 */
internal fun spotifyUri(text: String): String? {
    val t = text.trim()
    if (t.startsWith("spotify:")) return t.takeIf { it.split(':').size >= 3 && ' ' !in it }
    val path = t.removePrefix("https://").removePrefix("http://")
    if (!path.startsWith("open.spotify.com/")) return null
    val parts = path.removePrefix("open.spotify.com/").substringBefore('?').substringBefore('#')
        .split('/').filter { it.isNotEmpty() && !it.startsWith("intl-") }
    if (parts.size < 2) return null
    return "spotify:${parts[0]}:${parts[1]}"
}

/**
 * The smart plug of a Bluetooth output: none, or one of the plugs the light backends know,
 * switched on ahead of the alarm.
 */
@Composable
fun PlugChooser(current: AlarmOutput.Bluetooth, onChange: (AlarmOutput.Bluetooth) -> Unit) {
    val lights = LocalContext.current.container.lights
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
        PlugOption(stringResource(R.string.output_plug_none), current.plug == null) { onChange(current.copy(plug = null)) }
        plugs.forEach { (id, name) ->
            PlugOption(name, current.plug == id) { onChange(current.copy(plug = id)) }
        }
    }
}

@Composable
private fun PlugOption(name: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(name, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium)
    }
}
