/*
 * One settings screen over the container's lights service. A card pairs or unpairs a hub by
 * address, a disabled card stands for a backend that cannot be linked, a card edits and tests a
 * webhook, and a list shows the lights and plugs the service reports, each with on and off
 * buttons. The hub address and device list are loaded in a LaunchedEffect keyed on an Int counter,
 * so each action that may change them bumps the counter to rerun the load. The webhook fields
 * start from the saved values and are written back only on Save.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sh.wickedly.wakever.R
import sh.wickedly.wakever.container
import sh.wickedly.wakever.ui.components.BackTopBar
import sh.wickedly.wakever.ui.components.BlockLabel
import sh.wickedly.wakever.ui.components.FlatRow
import sh.wickedly.wakever.ui.components.SectionCard
import sh.wickedly.wakever.ui.screens.ComposableSingletonsLightScreens as L

/** Light backends: Dirigera hub, Google Home, webhook; then the lights and plugs they report. */
@Composable
fun LightsScreen(onBack: () -> Unit) {
    val lights = LocalContext.current.container.lights
    val scope = rememberCoroutineScope()
    // Bumped after pairing, unpairing and saving. Its value means nothing; only a change restarts
    // the load below.
    var reload by remember { mutableIntStateOf(0) }
    var hub by remember { mutableStateOf<String?>(null) }
    var devices by remember { mutableStateOf(emptyList<Pair<Pair<String, String>, Int>>()) }
    // Runs on first composition and on each change of `reload`. Lights come first, then plugs,
    // each paired with the string resource that names its kind for the row subtitle.
    LaunchedEffect(reload) {
        hub = lights.hubAddress()
        devices = lights.lights().map { it to R.string.kind_light } + lights.plugs().map { it to R.string.kind_plug }
    }
    // Read once while the screen stays composed. The Triple holds url, secret and names, in that
    // order, and seeds the three saveable fields below.
    val saved = remember { lights.webhook() }
    // rememberSaveable keeps these edits across recreation; nothing is stored until Save.
    var address by rememberSaveable { mutableStateOf("") }
    var pairing by remember { mutableStateOf(false) }
    var url by rememberSaveable { mutableStateOf(saved.first) }
    var secret by rememberSaveable { mutableStateOf(saved.second) }
    var names by rememberSaveable { mutableStateOf(saved.third) }
    // The message of the last test failure, or OK; plain remember, so it clears on recreation.
    var tested by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        BackTopBar(stringResource(R.string.lights), onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LightsNote(stringResource(R.string.lights_explain))
            SectionCard {
                LightsTitle("Dirigera")
                LightsNote(stringResource(R.string.dirigera_hint))
                // Copied to a local val so the null check smart-casts; a delegated state var
                // cannot be smart-cast.
                val linked = hub
                if (linked != null) {
                    LightsNote(stringResource(R.string.dirigera_linked) + " · " + linked)
                    // After unpairing, the reload fetches the address again, so the card switches
                    // back to the address field once the service reports no hub.
                    OutlinedButton(onClick = { scope.launch { lights.unpairHub(); reload++ } }, content = L.unlinkText)
                } else {
                    OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = L.addressLabel, singleLine = true)
                    if (pairing) LightsNote(stringResource(R.string.dirigera_connecting) + " " + stringResource(R.string.dirigera_press))
                    // `pairing` is set before the launch, which disables the button so a second
                    // tap cannot start another pairing. It clears after pairHub returns, whatever
                    // the outcome, and the reload then shows whether a hub address is now known.
                    Button(
                        onClick = {
                            pairing = true
                            scope.launch {
                                lights.pairHub(address.trim())
                                pairing = false
                                reload++
                            }
                        },
                        enabled = !pairing && address.isNotBlank(),
                        content = L.pairText,
                    )
                }
            }
            SectionCard {
                // The Google Home SDK is not part of this build.
                LightsTitle("Google Home")
                LightsNote(stringResource(R.string.google_home_needs_sdk))
                Button(onClick = {}, enabled = false, content = L.googleHomeLinkText)
            }
            SectionCard {
                LightsTitle(stringResource(R.string.webhook))
                LightsNote(stringResource(R.string.webhook_hint))
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = L.urlLabel, singleLine = true)
                OutlinedTextField(secret, { secret = it }, Modifier.fillMaxWidth(), label = L.secretLabel, singleLine = true)
                OutlinedTextField(names, { names = it }, Modifier.fillMaxWidth(), label = L.namesLabel, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Saved outside a coroutine, then `reload` is bumped so the device list is
                    // fetched again with the new settings.
                    Button(onClick = { lights.saveWebhook(url, secret, names); reload++ }, content = L.saveText)
                    // Tests the fields as typed, not the saved values; the result's exception
                    // message is shown, or OK when it holds none.
                    OutlinedButton(
                        onClick = { scope.launch { tested = lights.testWebhook(url, secret).exceptionOrNull()?.message ?: "OK" } },
                        enabled = url.isNotBlank(),
                        content = L.testText,
                    )
                }
                tested?.let { LightsNote(it) }
            }
            // lights_found is formatted with the total count: two lights and one plug give 3.
            val found = if (devices.isEmpty()) stringResource(R.string.lights_none) else stringResource(R.string.lights_found, devices.size)
            BlockLabel(found)
            // Each row's title is the name, the second of the pair, and its buttons switch the
            // device by id, the first of the pair. The rows do not show the current state, and the
            // calls run in the screen's scope.
            devices.forEach { (device, kind) ->
                FlatRow(device.second, subtitle = stringResource(kind), trailing = {
                    Row {
                        TextButton(onClick = { scope.launch { lights.set(device.first, true) } }, content = L.onText)
                        TextButton(onClick = { scope.launch { lights.set(device.first, false) } }, content = L.offText)
                    }
                })
            }
        }
    }
}

/**
 * Text helpers for the card headings and the muted notes under them.
 */
@Composable
private fun LightsTitle(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)

@Composable
private fun LightsNote(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
