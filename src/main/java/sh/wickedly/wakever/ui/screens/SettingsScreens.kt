/*
 * Settings UI: a hub that lists the sections, per-section pages whose controls write app settings
 * back, and editors for backups, crash reports, categories, groups and updates. Each screen gets
 * the repository (or updater) from the context's container and collects its flows with the
 * lifecycle. Each edit is launched on the screen's remembered coroutine scope and is not awaited.
 * Dialogs open and close through remembered nullable state: a non-null value shows the dialog, and
 * setting it back to null closes it.
 */
package sh.wickedly.wakever.ui.screens

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import sh.wickedly.wakever.CrashLog
import sh.wickedly.wakever.R
import sh.wickedly.wakever.container
import sh.wickedly.wakever.data.AlarmScreenStyle
import sh.wickedly.wakever.data.AppSettings
import sh.wickedly.wakever.data.Backup
import sh.wickedly.wakever.data.WakeverRepository
import sh.wickedly.wakever.model.AlarmGroup
import sh.wickedly.wakever.model.AlarmSound
import sh.wickedly.wakever.model.Category
import sh.wickedly.wakever.schedule.HolidayRegion
import sh.wickedly.wakever.ui.Routes
import sh.wickedly.wakever.ui.components.AddButton
import sh.wickedly.wakever.ui.components.BackTopBar
import sh.wickedly.wakever.ui.components.BlockLabel
import sh.wickedly.wakever.ui.components.DateDialog
import sh.wickedly.wakever.ui.components.FlatRow
import sh.wickedly.wakever.ui.components.SectionCard
import sh.wickedly.wakever.ui.reliability.rememberReliability
import sh.wickedly.wakever.update.UpdateState

/** Hub sections: id, title, summary. */
private val sections = listOf(
    Triple("organise", R.string.organise, R.string.settings_sub_organise),
    Triple("days", R.string.settings_days, R.string.settings_sub_days),
    Triple("notifications", R.string.notifications, R.string.settings_sub_notifications),
    Triple("alarm", R.string.alarm_screen, R.string.alarm_screen_hint),
    Triple("integrations", R.string.integrations, R.string.settings_sub_integrations),
    Triple("app", R.string.app, R.string.settings_sub_app),
)

/** Pages of a section: route, label. */
private val sectionRows = mapOf(
    "organise" to listOf(Routes.SHIFT_TYPES to R.string.shift_types, Routes.GROUPS to R.string.groups, Routes.CATEGORIES to R.string.categories),
    "days" to listOf(Routes.PROFILES to R.string.day_profiles),
    "integrations" to listOf(Routes.LIGHTS to R.string.lights, Routes.CALENDARS to R.string.calendars, Routes.CLOUD to R.string.cloud_sync),
    "app" to listOf(Routes.UPDATES to R.string.updates, Routes.RELIABILITY to R.string.reliability_title),
)

/**
 * Indexed by `HolidayRegion` ordinal in the "days" section, so its order must follow the enum's
 * entry order, with one label per entry.
 */
private val regionLabels = listOf(R.string.region_none, R.string.region_nl, R.string.region_be)
/**
 * Indexed by `AlarmScreenStyle` ordinal in the "alarm" section, so the order must match the enum's
 * entries one for one.
 */
private val styleLabels =
    listOf(R.string.alarm_screen_dawn, R.string.alarm_screen_night, R.string.alarm_screen_task, R.string.alarm_screen_overview)
/**
 * Colour values stored on a category as ARGB longs. The first one is the colour of a new category,
 * and the whole list forms the picker row in the category dialog.
 */
private val categoryColors = listOf(0xFFE53935, 0xFFFB8C00, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA, 0xFF757575)

/** The settings tab: a reliability banner while alarms are at risk, then the sections; [onOpen] gets a route. */
@Composable
fun SettingsScreen(onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val report = rememberReliability()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(
            stringResource(R.string.tab_settings),
            Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        // The banner shows only while some critical reliability check fails; tapping anywhere on
        // the card opens the full reliability page.
        if (!report.allCriticalOk) {
            SectionCard(Modifier.padding(horizontal = 16.dp).clickable { onOpen(Routes.RELIABILITY) }) {
                Text(stringResource(R.string.reliability_banner))
                // Offers a single fix button, for the first failing critical check that carries a
                // fix intent. `runCatching` swallows a failed `startActivity`, for example when no
                // activity handles the intent.
                report.checks.firstOrNull { it.critical && !it.ok && it.fix != null }?.let {
                    TextButton(onClick = { runCatching { context.startActivity(it.fix) } }, content = fixTextButton)
                }
            }
        }
        // Each section triple is destructured; its id becomes part of the route through
        // `Routes.settingsSection`, and `SettingsSectionScreen` receives it back as `id`.
        sections.forEach { (id, title, summary) ->
            FlatRow(stringResource(title), subtitle = stringResource(summary), trailing = arrowRightIcon) {
                onOpen(Routes.settingsSection(id))
            }
        }
    }
}

/** Section [id]: its pages, then its settings. */
@Composable
fun SettingsSectionScreen(id: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val repository = context.container.repository
    // Until the repository emits, the controls show the defaults of a fresh `AppSettings()`.
    val settings by repository.settings.collectAsStateWithLifecycle(AppSettings())
    val scope = rememberCoroutineScope()
    // Hands the repository a transform rather than a finished value, so every control only
    // describes its own field change via `copy`. Each call starts its own coroutine.
    fun update(change: (AppSettings) -> AppSettings) {
        scope.launch { repository.updateSettings(change) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The title comes from the matching hub section; an unknown id falls back to the settings
        // tab title.
        BackTopBar(stringResource(sections.find { it.first == id }?.second ?: R.string.tab_settings), onBack)
        // Sections with no entry in `sectionRows` ("notifications", "alarm") show no page links
        // and go straight to their settings.
        sectionRows[id].orEmpty().forEach { (route, label) ->
            FlatRow(stringResource(label), trailing = chevronText, onClick = { onOpen(route) })
        }
        when (id) {
            "days" -> {
                val region = settings.holidayRegion
                // Each tap moves to the next region in enum order, wrapping round at the end.
                ChoiceRow(R.string.holiday_region, HolidayRegion.entries, region, stringResource(regionLabels[region.ordinal])) { v ->
                    update { it.copy(holidayRegion = v) }
                }
                SwitchRow(R.string.holidays_are_off, R.string.holidays_are_off_hint, settings.holidaysAreOff) { v ->
                    update { it.copy(holidaysAreOff = v) }
                }
            }
            "notifications" -> {
                val pre = settings.preAnnounceMinutes
                val sleep = settings.sleepGoalMinutes
                val off = stringResource(R.string.off)
                // Cycles 0 → 10 → 15 → 30 → 60 → 0 minutes, and 0 is shown as "off". For example,
                // at 15 one tap stores 30, and at 60 one tap stores 0.
                ChoiceRow(R.string.pre_announce, listOf(0, 10, 15, 30, 60), pre, if (pre == 0) off else stringResource(R.string.minutes, pre)) { v ->
                    update { it.copy(preAnnounceMinutes = v) }
                }
                // Splits minutes into hours and minutes for display, so 450 gives 7 and 30.
                val sleepText = if (sleep == 0) off else stringResource(R.string.offset_hours_minutes, sleep / 60, sleep % 60)
                // Steps through off and then 7 to 9 hours in half-hour steps, all stored as
                // minutes.
                ChoiceRow(R.string.bedtime_setting, listOf(0, 420, 450, 480, 510, 540), sleep, sleepText) { v ->
                    update { it.copy(sleepGoalMinutes = v) }
                }
            }
            "alarm" -> {
                // Only a `RESULT_OK` result writes the setting. If the picker returns no URI,
                // `defaultSound` is stored as null; otherwise the URI is wrapped as
                // `AlarmSound.Uri` and stored in encoded form.
                val pick = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                    val uri = result.data?.let { IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java) }
                    if (result.resultCode == Activity.RESULT_OK) update { it.copy(defaultSound = uri?.let { u -> AlarmSound.Uri("$u").encode() }) }
                }
                // A stored sound that decodes to another variant, or fails to decode, counts as no
                // custom URI, so the short default label is shown.
                val sound = AlarmSound.decode(settings.defaultSound) as? AlarmSound.Uri
                // The title is looked up again on every recomposition; if the ringtone can't be
                // resolved, the result is null and the default label is used.
                val soundName = sound?.let { RingtoneManager.getRingtone(context, Uri.parse(it.uri))?.getTitle(context) }
                FlatRow(stringResource(R.string.sound_default), subtitle = soundName ?: stringResource(R.string.sound_default_short)) {
                    // The picker is limited to alarm tones and returns its choice to `pick` above.
                    pick.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM))
                }
                val style = settings.alarmScreen
                // Cycles through the alarm screen styles in enum order, with the label taken by
                // ordinal from `styleLabels`.
                ChoiceRow(R.string.alarm_screen_style, AlarmScreenStyle.entries, style, stringResource(styleLabels[style.ordinal])) { v ->
                    update { it.copy(alarmScreen = v) }
                }
                SwitchRow(R.string.swap_buttons, R.string.swap_buttons_hint, settings.swapAlarmButtons) { v ->
                    update { it.copy(swapAlarmButtons = v) }
                }
                SwitchRow(R.string.roam_buttons, R.string.roam_buttons_hint, settings.roamAlarmButtons) { v ->
                    update { it.copy(roamAlarmButtons = v) }
                }
                SwitchRow(R.string.vibrate_watch, R.string.vibrate_watch_hint, settings.vibrateWatch) { v ->
                    update { it.copy(vibrateWatch = v) }
                }
            }
            "app" -> {
                // The "app" section adds backup and crash blocks under its Updates and Reliability
                // links.
                BackupBlock(repository)
                CrashBlock()
            }
        }
    }
}

@Composable
private fun SwitchRow(title: Int, hint: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The `Switch` gets no change handler, so only the row's click toggles it, and it passes the
    // inverse of `checked`.
    FlatRow(stringResource(title), subtitle = stringResource(hint), trailing = { Switch(checked, null) }) { onChange(!checked) }
}

/** A tap picks the option after [current]. */
@Composable
private fun <T> ChoiceRow(title: Int, options: List<T>, current: T, label: String, onPick: (T) -> Unit) {
    // The next index wraps by modulo. For options [0, 10, 15, 30, 60] and current 60, the index is
    // (4 + 1) % 5 = 0, so 0 is picked. A current value missing from the list gives index -1, so
    // the first option is picked.
    FlatRow(stringResource(title), subtitle = label, onClick = { onPick(options[(options.indexOf(current) + 1) % options.size]) })
}

/** Backup export and import through the system file picker. */
@Composable
private fun BackupBlock(repository: WakeverRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds a file chosen for import until the user confirms; while it is non-null the
    // confirmation dialog is shown.
    var importFrom by remember { mutableStateOf<Uri?>(null) }
    // Runs a backup job on the screen scope. Any exception thrown by the job turns into the
    // failure toast; otherwise the `done` message is shown.
    fun run(done: Int, job: suspend () -> Unit) {
        scope.launch {
            val ok = runCatching { job() }.isSuccess
            Toast.makeText(context, if (ok) done else R.string.backup_failed, Toast.LENGTH_SHORT).show()
        }
    }
    // Exports to a new JSON document. A null URI means the user cancelled, so nothing runs.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) run(R.string.backup_done) { Backup.export(context, repository, uri) }
    }
    // Opening a file does not import yet: it only stores the URI, which brings up the confirmation
    // dialog below.
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { importFrom = it }
    BlockLabel(stringResource(R.string.settings_app_backup))
    Text(stringResource(R.string.backup_hint), Modifier.padding(horizontal = 20.dp))
    Row(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Suggests a file name; the user can change it in the system picker.
        OutlinedButton(onClick = { export.launch("wakever-backup.json") }, content = backupExportTextOutlinedButton)
        OutlinedButton(onClick = { open.launch(arrayOf("application/json")) }, content = backupImportTextOutlinedButton)
    }
    // Dismissing or cancelling just clears the pending URI, and confirming clears it too before
    // the import starts.
    importFrom?.let { uri ->
        AlertDialog(
            { importFrom = null },
            {
                TextButton({
                    importFrom = null
                    // The import uses the URI captured when the dialog was composed, so clearing
                    // `importFrom` first doesn't lose it.
                    run(R.string.backup_restored) { Backup.import(context, repository, uri) }
                }, content = backupImportTextButton)
            },
            dismissButton = { TextButton({ importFrom = null }, content = importCancelText) },
            title = backupImportText,
            text = backupImportConfirmText,
        )
    }
}

/** The last crash report, if any, with share and clear. */
@Composable
private fun CrashBlock() {
    val context = LocalContext.current
    // Read once when the block first enters composition and kept in state, so a crash written
    // later only shows after the block is composed again.
    var report by remember { mutableStateOf(CrashLog.read(context)) }
    // With no stored report the block renders nothing at all.
    val text = report ?: return
    BlockLabel(stringResource(R.string.last_crash))
    Text(text, Modifier.padding(horizontal = 20.dp), maxLines = 8, style = MaterialTheme.typography.bodySmall)
    Row(Modifier.padding(horizontal = 8.dp)) {
        // Shares the report as plain text through the system chooser.
        TextButton(onClick = {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(send, null))
        }) { Text(stringResource(R.string.share)) }
        // Deletes the stored report and clears the state, so the block disappears straight away.
        TextButton(onClick = {
            CrashLog.clear(context)
            report = null
        }) { Text(stringResource(R.string.clear)) }
    }
}

@Composable
private fun NameDialog(initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit, extra: @Composable () -> Unit = {}) {
    // `initial` only seeds the field the first time this dialog enters composition. Later changes
    // to `initial` while the dialog stays open leave the typed text alone.
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(name, { name = it }, label = nameLabel, singleLine = true)
                extra()
            }
        },
        confirmButton = { TextButton({ onSave(name.trim()) }, enabled = name.isNotBlank(), content = dialogSaveText) },
        dismissButton = { TextButton(onDismiss, content = dialogCancelText) },
    )
}

@Composable
private fun ColorDot(color: Long, modifier: Modifier = Modifier) = Box(modifier.size(20.dp).background(Color(color), CircleShape))

@Composable
fun CategoriesScreen(onBack: () -> Unit) {
    val repository = LocalContext.current.container.repository
    val categories by repository.categories.collectAsStateWithLifecycle(emptyList())
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf<Category?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        BackTopBar(stringResource(R.string.categories), onBack) {
            // A new category starts with an empty name and the first palette colour. It is only
            // saved through the dialog's Save button.
            AddButton({ editing = Category(name = "", color = categoryColors[0]) })
        }
        categories.forEach { c ->
            FlatRow(c.name, leading = { ColorDot(c.color) }, trailing = {
                IconButton({ scope.launch { repository.deleteCategory(c.id) } }, content = deleteCategoryIcon)
            }) { editing = c }
        }
    }
    // The dialog edits a copy in `editing`; nothing reaches the repository until Save, and
    // cancelling drops the copy.
    editing?.let { c ->
        NameDialog(c.name, { editing = null }, { name ->
            editing = null
            scope.launch { repository.saveCategory(c.copy(name = name)) }
        }) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                categoryColors.forEach { color ->
                    val ring = if (color == c.color) Modifier.background(Color.Gray, CircleShape).padding(3.dp) else Modifier
                    // Picking a colour swaps `editing` for a copy with that colour. Because
                    // `NameDialog` stays composed, the typed name survives, and Save later
                    // combines both. The current colour gets a grey ring, drawn as a grey circle
                    // behind a 3 dp inset.
                    ColorDot(color, ring.clickable { editing = c.copy(color = color) })
                }
            }
        }
    }
}

@Composable
fun GroupsScreen(onBack: () -> Unit) {
    val repository = LocalContext.current.container.repository
    // Null until the first snapshot arrives, and no groups are listed until then.
    val snapshot by repository.snapshot.collectAsStateWithLifecycle(null)
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf<AlarmGroup?>(null) }
    var pausing by remember { mutableStateOf<AlarmGroup?>(null) }
    fun save(group: AlarmGroup) {
        scope.launch { repository.saveGroup(group) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        BackTopBar(stringResource(R.string.groups), onBack) { AddButton({ editing = AlarmGroup(name = "") }) }
        snapshot?.groups?.values?.forEach { g ->
            val until = g.disabledUntil
            FlatRow(
                g.name,
                subtitle = when {
                    // A pause date takes priority over the plain off label when the subtitle is
                    // chosen.
                    until != null -> stringResource(R.string.group_off_until, until.toString())
                    !g.enabled -> stringResource(R.string.group_off)
                    else -> null
                },
                trailing = {
                    Row {
                        // A group counts as active only when it is enabled and has no pause date.
                        // Then it offers turn off or pause; otherwise a single button re-enables
                        // it and clears any pause date.
                        if (g.enabled && until == null) {
                            TextButton({ save(g.copy(enabled = false)) }) { Text(stringResource(R.string.group_turn_off)) }
                            // Opens the date dialog for this group; the group itself changes only
                            // after a date is picked.
                            TextButton({ pausing = g }) { Text(stringResource(R.string.group_pause)) }
                        } else {
                            TextButton({ save(g.copy(enabled = true, disabledUntil = null)) }) {
                                Text(stringResource(if (until != null) R.string.group_resume else R.string.group_turn_on))
                            }
                        }
                        IconButton({ scope.launch { repository.deleteGroup(g.id) } }, content = deleteGroupIcon)
                    }
                },
                onClick = { editing = g },
            )
        }
    }
    editing?.let { g ->
        NameDialog(g.name, { editing = null }, { name ->
            editing = null
            save(g.copy(name = name))
        })
    }
    pausing?.let { g ->
        DateDialog(null, { pausing = null }) { date ->
            pausing = null
            // Pausing both disables the group and records the date; a null date from the dialog
            // changes nothing.
            if (date != null) save(g.copy(enabled = false, disabledUntil = date))
        }
    }
}

@Composable
fun UpdatesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val updater = context.container.updater
    val state by updater.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BackTopBar(stringResource(R.string.updates), onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            // Maps each update state to a status line; `Idle` maps to null, so no text is shown.
            when (val s = state) {
                UpdateState.Idle -> null
                UpdateState.Checking -> stringResource(R.string.update_checking)
                UpdateState.UpToDate -> stringResource(R.string.update_up_to_date)
                is UpdateState.Available -> stringResource(R.string.update_available_text, s.version)
                UpdateState.Downloading -> stringResource(R.string.update_downloading)
                is UpdateState.Ready -> stringResource(R.string.update_available_title)
                is UpdateState.Failed -> stringResource(R.string.update_failed) + ": " + s.reason
                UpdateState.SignatureMismatch -> stringResource(R.string.update_signature_mismatch)
                UpdateState.Deferred -> stringResource(R.string.update_deferred)
                UpdateState.Unsupported -> stringResource(R.string.update_unsupported)
            }?.let { Text(it) }
            OutlinedButton(onClick = { scope.launch { updater.check() } }, content = updateCheckTextOutlinedButton)
            // The install button appears only when an update is available or already downloaded.
            if (state is UpdateState.Available || state is UpdateState.Ready) {
                TextButton({
                    scope.launch {
                        // Downloads first, then reads the updater's current state. Install runs
                        // only if the download ended in `Ready`, and it needs the composition's
                        // context to be an `Activity`.
                        updater.download()
                        if (updater.state.value is UpdateState.Ready) updater.install(context as Activity)
                    }
                }, content = updateInstallTextButton)
            }
        }
    }
}
