/*
 * Shows the cloud sync screen: it handles sign-in, shows sync status, runs manual sync and
 * sign-out, and lets the user resolve sync conflicts one by one. Sign-in runs in order:
 * auth.loginIntent builds an intent, the activity-result launcher starts it, auth.handleResult
 * checks the returned intent, and only a success calls sync.onSignedIn. The auth and sync flows
 * drive the display. The local loginError state holds the last sign-in failure message. Each
 * conflict card summarises the local and server JSON of one entity, so the user can pick which
 * side to keep.
 */
package sh.wickedly.wakever.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import sh.wickedly.wakever.R
import sh.wickedly.wakever.container
import sh.wickedly.wakever.sync.SyncConflict
import sh.wickedly.wakever.ui.components.BackTopBar
import sh.wickedly.wakever.ui.components.SectionCard

@Composable
fun CloudSyncScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val container = context.container
    val sync = container.cloudSync
    val auth = sync.auth
    val signedIn by auth.signedIn.collectAsStateWithLifecycle()
    val account by auth.account.collectAsStateWithLifecycle()
    val status by sync.status.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var loginError by remember { mutableStateOf<String?>(null) }
    // Passing "%s" as the argument leaves a format slot in the resolved text. Callbacks cannot
    // call stringResource, so they call signInFailed.format(message) instead; for example "…:
    // %s".format("timeout") fills in the message.
    val signInFailed = stringResource(R.string.cloud_sign_in_failed, "%s")

    // The launcher is registered during composition, but its callback runs later, outside
    // composition. That is why it can only set state and launch work in the screen's scope.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // Null-check first so the intent can be smart-cast; then hand it
            // to the coroutine.
            val data = result.data
            // With no result intent, for example when the login activity is dismissed, nothing
            // happens and any earlier loginError stays on screen.
            if (data != null) {
                scope.launch {
                    // handleResult returns a message on failure and null on success.
                    // sync.onSignedIn runs only on the success path, after the old error has been
                    // cleared.
                    val error = auth.handleResult(data)
                    if (error != null) {
                        loginError = signInFailed.format(error)
                    } else {
                        loginError = null
                        sync.onSignedIn()
                    }
                }
            }
        }

    // The first "sign in" button and the "sign in again" button both use this. Any exception from
    // building the login intent becomes a loginError line, and launcher.launch never runs.
    fun signIn() {
        scope.launch {
            runCatching { auth.loginIntent() }
                .onSuccess { launcher.launch(it) }
                // Surface a failure to build the login intent instead of a
                // silent no-op.
                .onFailure { loginError = signInFailed.format(it.message ?: "") }
        }
    }

    Scaffold(topBar = { BackTopBar(stringResource(R.string.cloud_sync), onBack) }) { padding ->
        Column(
            modifier =
                Modifier
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.cloud_sync_hint), style = MaterialTheme.typography.bodyMedium)

            // These branches are exclusive. Unavailable auth shows only an error line, a
            // signed-out user gets the sign-in button, and a signed-in user gets the account card.
            if (!auth.available) {
                Text(
                    stringResource(R.string.cloud_unavailable),
                    color = MaterialTheme.colorScheme.error,
                )
            } else if (!signedIn) {
                Button(
                    onClick = { signIn() },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text(stringResource(R.string.cloud_sign_in)) }
            } else {
                SectionCard {
                    Text(
                        account?.let { stringResource(R.string.cloud_signed_in_as, it) }
                            ?: stringResource(R.string.cloud_signed_in),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The last sync time is formatted in the device's default locale, with a
                    // medium date and a short time. If no sync has run yet, lastSyncMillis is null
                    // and the "never" string is shown.
                    val last =
                        status.lastSyncMillis?.let {
                            DateFormat
                                .getDateTimeInstance(
                                    DateFormat.MEDIUM,
                                    DateFormat.SHORT,
                                ).format(Date(it))
                        }
                            ?: stringResource(R.string.cloud_never)
                    Text(
                        stringResource(R.string.cloud_last_sync, last),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    // The pulled and pushed counts appear only after a sync has produced a report.
                    status.lastReport?.let {
                        Text(
                            stringResource(R.string.cloud_last_report, it.pulled, it.pushed),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (status.running) {
                        Text(
                            stringResource(R.string.cloud_syncing),
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The button is disabled while a sync is running, so the UI cannot start
                        // overlapping syncs. The sync runs in the screen's coroutine scope, which
                        // is cancelled when the screen leaves composition.
                        Button(
                            onClick = { scope.launch { sync.syncNow() } },
                            enabled = !status.running,
                            modifier = Modifier.weight(1f).height(48.dp),
                        ) { Text(stringResource(R.string.cloud_sync_now)) }
                        // Both calls run at once on the click, with no coroutine: auth signs out
                        // first, then sync is told.
                        OutlinedButton(
                            onClick = {
                                auth.signOut()
                                sync.onSignedOut()
                            },
                            modifier = Modifier.weight(1f).height(48.dp),
                        ) { Text(stringResource(R.string.cloud_sign_out)) }
                    }
                }
            }

            // The keys section needs both conditions, so it is hidden when auth is unavailable
            // even if signedIn is still true.
            if (signedIn && auth.available) CloudKeysSection(sync)

            // Last sign-in failure, if any.
            loginError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // Render the login surface first and fall back to the generic
            // error line.
            if (status.needsLogin && signedIn) {
                Text(
                    stringResource(R.string.cloud_needs_login),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(
                    onClick = { signIn() },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) { Text(stringResource(R.string.cloud_sign_in_again)) }
            } else if (status.error != null && signedIn) {
                Text(
                    stringResource(R.string.cloud_error, status.error ?: ""),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Conflicts are shown whatever the sign-in state, so resolve can still be called after
            // a sign-out.
            if (status.conflicts.isNotEmpty()) {
                Text(
                    stringResource(R.string.cloud_conflicts_title),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    stringResource(R.string.cloud_conflicts_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                // true keeps this device's copy and false keeps the server's. Each card resolves
                // only its own conflict.
                status.conflicts.forEach { conflict ->
                    ConflictCard(
                        conflict = conflict,
                        onKeepLocal = { scope.launch { sync.resolve(conflict, true) } },
                        onKeepServer = { scope.launch { sync.resolve(conflict, false) } },
                    )
                }
            }

            Text(
                stringResource(R.string.cloud_what_syncs),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Shows one conflict as a title, a line for this device, a line for the server, and two buttons
 * that call back into the screen.
 */
@Composable
private fun ConflictCard(
    conflict: SyncConflict,
    onKeepLocal: () -> Unit,
    onKeepServer: () -> Unit,
) {
    SectionCard {
        // Integrations are titled by id. Other types are titled by the remote data's name, falling
        // back to the local JSON, then to an empty string. For example, remote data
        // {"name":"Nights"} gives "<type label>: Nights".
        val title =
            "${typeLabel(conflict.type)}: " +
                if (conflict.type == "integration") {
                    conflict.id
                } else {
                    summary(conflict.remote.data ?: conflict.localJson) ?: ""
                }
        Text(title, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.cloud_this_device, describe(conflict.localJson)),
            style = MaterialTheme.typography.bodySmall,
        )
        // A server tombstone passes null even if remote.data is present, so describe shows the
        // deleted text rather than a stale name.
        Text(
            stringResource(R.string.cloud_server, describe(if (conflict.remote.deleted) null else conflict.remote.data)),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Two actions: give both the remaining row width as a weight.
            OutlinedButton(onClick = onKeepLocal, modifier = Modifier.weight(1f).height(48.dp)) {
                Text(stringResource(R.string.cloud_keep_this_device))
            }
            Button(onClick = onKeepServer, modifier = Modifier.weight(1f).height(48.dp)) {
                Text(stringResource(R.string.cloud_keep_server))
            }
        }
    }
}

@Composable
private fun describe(json: String?): String {
    // A readable name is shown in curly quotes. Otherwise a null input means a deleted copy, and
    // JSON without a usable name is shown as merely changed.
    summary(json)?.let { return "“$it”" }
    return stringResource(
        if (json == null) R.string.cloud_deleted else R.string.cloud_changed,
    )
}

/**
 * Any type not listed, including unknown ones, falls through to the settings label.
 */
@Composable
private fun typeLabel(type: String) =
    stringResource(
        when (type) {
            "schedule" -> R.string.cloud_type_schedule
            "shiftType" -> R.string.cloud_type_shiftType
            "feed" -> R.string.cloud_type_feed
            "alarm" -> R.string.cloud_type_alarm
            "category" -> R.string.cloud_type_category
            "group" -> R.string.cloud_type_group
            "integration" -> R.string.cloud_type_integration
            else -> R.string.cloud_type_settings
        },
    )

/** The entity's human name (`name`, or else `label`), when readable. */
private fun summary(json: String?): String? {
    // A missing JSON string has no name, so the result is null.
    json ?: return null
    // Parse errors and non-primitive values are caught here and give null. For example,
    // {"name":{"a":1}} makes jsonPrimitive throw, and "[1]" is not an object.
    // {"name":null,"label":"Work"} gives "Work".
    return runCatching {
        // A present name wins even when blank, so label is read only when name is absent or a
        // JSON null, and a blank name gives null.
        val obj =
            Json.parseToJsonElement(json) as? JsonObject
                ?: return@runCatching null
        (obj["name"]?.takeIf { it !is JsonNull } ?: obj["label"])?.jsonPrimitive?.contentOrNull
    }.getOrNull()?.takeIf { it.isNotBlank() }
}
