/*
 * Compose UI for managing the cloud passphrase, driven by the KeyState flow that CloudSync exposes
 * as `keys`. CloudKeysSection collects that flow, shows a status label and the buttons that fit
 * the current state, and opens PassphraseDialog by setting a local dialog value. The dialog checks
 * the input, then calls a suspend submit lambda that routes to setUpPassphrase, unlock or
 * resetPassphrase. A null result from that call closes the dialog; an error code is turned into a
 * message shown inside it.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import sh.wickedly.wakever.R
import sh.wickedly.wakever.sync.CloudSync
import sh.wickedly.wakever.sync.KeyState
import sh.wickedly.wakever.ui.components.SectionCard

/**
 * Only SET and RESET enforce this length, so a 9-character entry there shows the too-short
 * message, while ENTER passes any non-empty passphrase to unlock.
 */
private const val MIN_PASSPHRASE = 10

/**
 * In-app passphrase management for cloud keys: set up, unlock, lock and
 * reset the passphrase depending on the current key state.
 */
@Composable
fun CloudKeysSection(cloud: CloudSync) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new KeyState recomposes the label and buttons below.
    val state by cloud.keys.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Null means no dialog is open; the buttons set a KeyDialog value and the dialog's onDismiss
    // clears it.
    var dialog by remember { mutableStateOf<KeyDialog?>(null) }

    // Probe the key state once on entry.
    LaunchedEffect(Unit) { cloud.refreshKeys() }

    SectionCard {
        Text(
            stringResource(R.string.cloud_keys_title),
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            stringResource(R.string.cloud_keys_hint),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )
        Spacer(Modifier.height(8.dp))
        // The status text and the button row both branch on the same state, so a new KeyState
        // value needs a case in each.
        val label = when (state) {
            KeyState.UNKNOWN -> R.string.cloud_keys_unknown
            KeyState.NOT_SET_UP -> R.string.cloud_keys_not_set
            KeyState.LOCKED -> R.string.cloud_keys_locked
            KeyState.UNLOCKED -> R.string.cloud_keys_unlocked
        }
        Text(stringResource(label), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button has weight 1f, so a lone button fills the row and a pair splits it in
            // half.
            when (state) {
                // Retry runs the same refreshKeys probe as the LaunchedEffect, in this
                // composition's scope.
                KeyState.UNKNOWN -> OutlinedButton(
                    onClick = { scope.launch { cloud.refreshKeys() } },
                    modifier = Modifier.weight(1f).height(48.dp),
                ) { Text(stringResource(R.string.cloud_keys_retry)) }

                KeyState.NOT_SET_UP -> Button(
                    onClick = { dialog = KeyDialog.SET },
                    modifier = Modifier.weight(1f).height(48.dp),
                ) { Text(stringResource(R.string.cloud_passphrase_set)) }

                KeyState.LOCKED -> {
                    Button(
                        onClick = { dialog = KeyDialog.ENTER },
                        modifier = Modifier.weight(1f).height(48.dp),
                    ) { Text(stringResource(R.string.cloud_passphrase_enter)) }
                    OutlinedButton(
                        onClick = { dialog = KeyDialog.RESET },
                        modifier = Modifier.weight(1f).height(48.dp),
                    ) { Text(stringResource(R.string.cloud_passphrase_forgot)) }
                }

                KeyState.UNLOCKED -> {
                    // Locking runs at once, with no dialog or confirmation.
                    OutlinedButton(
                        onClick = { scope.launch { cloud.lockDevice() } },
                        modifier = Modifier.weight(1f).height(48.dp),
                    ) { Text(stringResource(R.string.cloud_passphrase_lock)) }
                    OutlinedButton(
                        onClick = { dialog = KeyDialog.RESET },
                        modifier = Modifier.weight(1f).height(48.dp),
                    ) { Text(stringResource(R.string.cloud_passphrase_reset)) }
                }
            }
        }
    }

    // The when in onSubmit is the lambda's result, the String? from CloudSync, where null means
    // success.
    dialog?.let { current ->
        PassphraseDialog(
            dialog = current,
            onDismiss = { dialog = null },
            onSubmit = { pass ->
                when (current) {
                    KeyDialog.SET -> cloud.setUpPassphrase(pass)
                    KeyDialog.ENTER -> cloud.unlock(pass)
                    KeyDialog.RESET -> cloud.resetPassphrase(pass)
                }
            },
        )
    }
}

@Composable
private fun PassphraseDialog(
    dialog: KeyDialog,
    onDismiss: () -> Unit,
    onSubmit: suspend (String) -> String?,
) {
    // These values live only while the dialog is in composition, so closing and reopening it
    // starts with empty fields and no error.
    var pass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Unlocking checks an existing passphrase, so ENTER has no confirm field and skips the length
    // and match checks.
    val needsConfirm = dialog != KeyDialog.ENTER
    // The messages are resolved here because stringResource is composable and can't be called from
    // onClick or the coroutine below.
    val tooShort = stringResource(R.string.cloud_passphrase_min, MIN_PASSPHRASE)
    val mismatch = stringResource(R.string.cloud_passphrase_mismatch)
    val wrong = stringResource(R.string.cloud_passphrase_wrong)
    val exists = stringResource(R.string.cloud_passphrase_exists)

    // Dismissal is ignored while busy, so back presses and taps outside can't close the dialog
    // during a submit.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(
                stringResource(
                    when (dialog) {
                        KeyDialog.SET -> R.string.cloud_passphrase_set
                        KeyDialog.ENTER -> R.string.cloud_passphrase_enter
                        KeyDialog.RESET -> R.string.cloud_passphrase_reset
                    }
                )
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only RESET shows the warning text above the fields.
                if (dialog == KeyDialog.RESET) {
                    Text(
                        stringResource(R.string.cloud_passphrase_reset_warn),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                OutlinedTextField(
                    value = pass,
                    onValueChange = { pass = it },
                    label = { Text(stringResource(R.string.cloud_passphrase_label)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                if (needsConfirm) {
                    OutlinedTextField(
                        value = confirm,
                        onValueChange = { confirm = it },
                        label = { Text(stringResource(R.string.cloud_passphrase_confirm_label)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && pass.isNotEmpty(),
                onClick = {
                    when {
                        // The checks run in order, so pass "abc" with confirm "abd" reports too
                        // short, not a mismatch, and neither case calls onSubmit.
                        needsConfirm && pass.length < MIN_PASSPHRASE ->
                            error = tooShort
                        needsConfirm && pass != confirm ->
                            error = mismatch
                        else -> scope.launch {
                            // busy disables OK, Cancel and dismissal until onSubmit returns, and
                            // clearing error hides any message left from an earlier try.
                            busy = true
                            error = null
                            // This suspends in the dialog's rememberCoroutineScope, which is
                            // cancelled if the dialog leaves composition.
                            val err = onSubmit(pass)
                            busy = false
                            // On success onDismiss clears the parent's dialog value. Otherwise
                            // "key:wrong" maps to the wrong-passphrase text, "key:exists" and
                            // "key:missing" both map to the exists text, and any other string is
                            // shown as is.
                            if (err == null) onDismiss()
                            else error = when (err) {
                                "key:wrong" -> wrong
                                "key:exists", "key:missing" -> exists
                                else -> err
                            }
                        }
                    }
                },
            ) { Text("OK") }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) {
                // The Cancel label comes from the platform's own string resources.
                Text(stringResource(android.R.string.cancel))
            }
        },
    )
}
