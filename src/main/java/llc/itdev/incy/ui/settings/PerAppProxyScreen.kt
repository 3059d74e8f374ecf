/*
 * Builds the per-app proxy settings screen and the app picker dialog it opens. PerAppProxyScreen
 * reads the on/off flag and mode from the view model's preferences and shows the rule list from
 * its rule flows; setting `picker` to a ListMode shows PerAppPickerContent. The picker loads
 * entries on the IO dispatcher, merges duplicate paths and sorts them by name. It marks rows that
 * already have a rule and hands the newly chosen paths back through onConfirm, which closes the
 * dialog and enqueues them on the view model. Import, export and by-path import run as coroutines
 * in the screen's scope, and clearing all rules goes through a confirmation dialog first.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import llc.itdev.incy.app.model.LocalStrings
import llc.itdev.incy.latency.SettingsViewModel
import llc.itdev.incy.theme.LocalColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.PerAppRules
import llc.itdev.incy.platform.InstalledAppsProvider
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.ProcessListProvider
import llc.itdev.incy.theme.ThemeColors

/**
 * Chooses the picker's data source: INSTALLED lists installed apps and PROCESSES lists running
 * processes. The screen shows the picker whenever it holds a non-null value of this type.
 */
public enum class ListMode { INSTALLED, PROCESSES }

// ── App picker ────────────────────────────────────────────────────────────────

/**
 * Dialog listing installed apps or running processes (depending on [listMode]).
 *
 * Apps that already have a rule are shown checked and cannot be toggled.
 */
@Composable
public fun PerAppPickerContent(
    existingPackages: Set<String>,
    existingProgramPaths: Set<String>,
    colors: ThemeColors,
    listMode: ListMode,
    onConfirm: (selectedPaths: Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // App-picker state
    var selectedPaths by remember { mutableStateOf(emptySet<String>()) }
    // Together with appLoadError this gives three states: both null means loading, an error string
    // means failure, and a non-null list means loaded.
    var appEntries by remember { mutableStateOf<List<AppPickerEntry>?>(null) }
    var appLoadError by remember { mutableStateOf<String?>(null) }

    // Re-fetch whenever the dialog opens or the source mode changes.
    LaunchedEffect(listMode) {
        // Reset before fetching so that switching modes shows the spinner instead of the old list,
        // and a selection made against the previous list is not carried over.
        appEntries = null; appLoadError = null; selectedPaths = emptySet()
        // The providers are called on the IO dispatcher, and any exception is wrapped in the
        // Result returned from withContext. On success, distinctBy keeps the first entry for each
        // path, so two running copies of one program become one row. The rows are then sorted
        // case-insensitively by name. On failure the exception message is stored, or "Error" when
        // the message is null.
        withContext(Dispatchers.IO) {
            runCatching {
                if (listMode == ListMode.PROCESSES) {
                    // Process list has no icons of its own; on Linux borrow them from installed apps.
                    val iconByPath = if (OsDetector.isLinux) {
                        InstalledAppsProvider.getInstalledApps()
                            .associate { it.executablePath to it.icon }
                    } else {
                        emptyMap()
                    }
                    ProcessListProvider.runningProcesses
                        .map { AppPickerEntry(it.name, it.executablePath, iconByPath[it.executablePath]) }
                } else {
                    InstalledAppsProvider.getInstalledApps()
                        .map { AppPickerEntry(it.name, it.executablePath, it.icon) }
                }
            }
        }
            .onSuccess { entries -> appEntries = entries.distinctBy { it.path }.sortedBy { it.name.lowercase() } }
            .onFailure { appLoadError = it.message ?: "Error" }
    }

    // usePlatformDefaultWidth = false lets the 560–640 dp widthIn bound take effect. "Add" passes
    // the current selection, which can be empty and never holds rows that already have a rule,
    // because those rows cannot be toggled.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New rule", color = colors.textPrimary) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
        modifier = Modifier.widthIn(min = 560.dp, max = 640.dp),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Loading: neither a result nor an error has arrived yet.
                if (appEntries == null && appLoadError == null) {
                    Box(Modifier.fillMaxWidth().height(200.dp), Alignment.Center) {
                        CircularProgressIndicator(color = colors.accent)
                    }
                } else if (appLoadError != null) {
                    // Error state: the stored failure message is shown in place of the list.
                    Box(Modifier.fillMaxWidth().height(120.dp), Alignment.Center) {
                        Text(
                            appLoadError ?: "Failed to load the application list.",
                            color = colors.textSecondary,
                        )
                    }
                } else {
                    // The two branches above cover every case where appEntries is null, so here it
                    // holds the loaded list. The configured set joins both rule collections so a
                    // row is treated as added if either one contains it.
                    val apps = appEntries!!

                    // Apps that already have a rule in any list (block or throttle).
                    val configuredPackages = existingPackages + existingProgramPaths

                    Column {
                        // An empty provider result gets a message rather than an empty 320 dp
                        // list.
                        if (apps.isEmpty()) {
                            Box(Modifier.fillMaxWidth().height(120.dp), Alignment.Center) {
                                Text(
                                    "No applications found.",
                                    color = colors.textSecondary,
                                )
                            }
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxWidth().height(320.dp),
                            ) {
                                // Rows are keyed by executable path; entries sharing a path (for
                                // example, two running processes of one program) are merged on load
                                // so each key occurs once in the LazyColumn.
                                items(apps, key = { it.path }) { app ->
                                    val alreadyAdded = PerAppRules.matches(app.path, OsDetector.isWindows) in configuredPackages
                                    // alreadyAdded passes the row's path and the Windows flag to
                                    // PerAppRules.matches and looks the result up in the
                                    // configured set. A row shows as checked when it already has a
                                    // rule or is in the current selection.
                                    val isChecked = alreadyAdded || app.path in selectedPaths
                                    // Checked rows get a light accent tint so the selection is
                                    // visible across the whole row.
                                    Surface(
                                        shape = RoundedCornerShape(10.dp),
                                        color = if (isChecked)
                                            colors.accent.copy(alpha = 0.1f) else colors.card,
                                    ) {
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .clickable(enabled = !alreadyAdded) {
                                                    if (alreadyAdded) return@clickable
                                                    // Toggles membership by assigning a new set, which
                                                    // is what triggers recomposition. For example, with
                                                    // {a} selected, tapping a gives {} and tapping b
                                                    // gives {b}.
                                                    selectedPaths = if (app.path in selectedPaths) {
                                                        selectedPaths - app.path
                                                    } else {
                                                        selectedPaths + app.path
                                                    }
                                                }
                                                .padding(8.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            // The icon may be null, for example for a process with
                                            // no matching installed app.
                                            AppIcon(app.path, app.icon)
                                            Spacer(Modifier.width(10.dp))
                                            // weight(1f) gives the name and path column the
                                            // remaining width, which keeps the checkbox pinned to
                                            // the end of the row.
                                            Column(
                                                modifier = Modifier.weight(1f),
                                                verticalArrangement = Arrangement.spacedBy(3.dp),
                                            ) {
                                                Text(
                                                    app.name,
                                                    color = colors.textPrimary,
                                                    fontSize = 13.sp,
                                                    fontWeight = FontWeight.Medium,
                                                )
                                                Text(
                                                    app.path,
                                                    color = colors.textSecondary,
                                                    fontSize = 11.sp,
                                                    fontFamily = FontFamily.Monospace,
                                                )
                                            }
                                            // Applies the same toggle as tapping the row. Its
                                            // content description is the app name, so screen
                                            // readers can tell the checkboxes apart.
                                            Checkbox(
                                                checked = isChecked,
                                                onCheckedChange = {
                                                    if (alreadyAdded) return@Checkbox
                                                    selectedPaths = if (app.path in selectedPaths) {
                                                        selectedPaths - app.path
                                                    } else {
                                                        selectedPaths + app.path
                                                    }
                                                },
                                                enabled = !alreadyAdded,
                                                modifier = Modifier.semantics { contentDescription = app.name },
                                                colors = CheckboxDefaults.colors(
                                                    checkedColor = colors.accent,
                                                    uncheckedColor = colors.textSecondary,
                                                    checkmarkColor = colors.onAccent,
                                                ),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(selectedPaths) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent, contentColor = colors.onAccent,
                ),
            ) { Text("Add") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = colors.textSecondary) }
        },
        containerColor = colors.surface,
    )
}

// ── Per-app proxy screen ──────────────────────────────────────────────────────

/**
 * Per-app proxy: on/off, mode, the rule list (match mode per rule), adding programs through the
 * picker or a file chooser, and rule import/export through the clipboard.
 */
@Composable
fun PerAppProxyScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    val colors = LocalColors.current
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Until the preference flows emit, the switch shows off and the mode shows "bypass".
    val enabled by viewModel.preferences.perAppProxyEnabled.collectAsState(false)
    val mode by viewModel.preferences.perAppProxyMode.collectAsState("bypass")
    // Rules and labels are kept as State objects rather than delegated values, so the export task
    // can read their current values when it runs.
    val items = viewModel.ruleItems.collectAsState()
    val labels = viewModel.ruleLabels.collectAsState()
    // message holds status text from import and export. pathState holds error text from the
    // by-path flow, shown in the error color. busyState disables the by-path button while that
    // flow runs.
    val message = remember { mutableStateOf<String?>(null) }
    val pathState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    // null means no picker is shown; otherwise the value selects the picker's data source.
    var picker by remember { mutableStateOf<ListMode?>(null) }
    var confirmClear by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = strings.back(), tint = colors.accent)
            }
            Text("Per-app proxy", color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Enabled", color = colors.textPrimary, modifier = Modifier.weight(1f))
            // The switch writes through viewModel.update and only moves once the preference flow
            // emits the new value.
            Switch(checked = enabled, onCheckedChange = { on -> viewModel.update { setPerAppProxyEnabled(on) } })
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each key is the stored mode string, and a chip is selected when the current mode
            // equals its key.
            listOf("bypass" to "Bypass the listed apps", "proxy" to "Proxy only the listed apps").forEach { (key, label) ->
                FilterChip(
                    selected = mode == key,
                    onClick = { viewModel.update { setPerAppProxyMode(key) } },
                    label = { Text(label) },
                )
            }
        }
        Text(strings.tunModeHint(), color = colors.textTertiary, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Opens the picker on installed apps.
            Button(
                onClick = { picker = ListMode.INSTALLED },
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onAccent),
            ) { Text(strings.addEllipsis()) }
            // Opens the picker on running processes, which reloads the entries because the effect
            // is keyed on the mode.
            TextButton(onClick = { picker = ListMode.PROCESSES }) { Text("Running processes", color = colors.accent) }
            // busyState is set before the coroutine starts, so a second tap is disabled at once.
            // In this file only profileImportFlow, which receives busyState, can set it back to
            // false.
            TextButton(onClick = {
                busyState.value = true
                scope.launch { profileImportFlow(strings, viewModel, pathState, busyState) }
            }, enabled = !busyState.value) { Text(strings.byPath(), color = colors.accent) }
            Spacer(Modifier.weight(1f))
            // Import and export both report their results by writing to `message`.
            TextButton(onClick = { scope.launch { RuleImportTask(viewModel, strings, message).run() } }) {
                Text("Import rules", color = colors.accent)
            }
            // Export receives the State objects rather than snapshots, so it works with the rules
            // as they are when the task runs.
            TextButton(onClick = { scope.launch { RuleCopyTask(strings, items, labels, message).run() } }) {
                Text("Export rules", color = colors.accent)
            }
            // Clear is disabled when there are no rules. Tapping it only opens the confirmation
            // dialog.
            TextButton(onClick = { confirmClear = true }, enabled = items.value.isNotEmpty()) {
                Text(strings.clear(), color = colors.error)
            }
        }
        // A status message is shown only while one is set.
        message.value?.let { Text(it, color = colors.textSecondary, fontSize = 12.sp) }
        // By-path errors appear only when the text is non-empty.
        if (pathState.value.isNotEmpty()) Text(pathState.value, color = colors.error, fontSize = 12.sp)
        Text(strings.selectedApplications(), color = colors.textSecondary, fontSize = 13.sp)
        // The returned content is called once per row index. Remove and label edits go straight to
        // the view model, and the list updates when the rule flows emit.
        val content = LazyRuleItemContent(
            items = items.value,
            labels = labels.value,
            enabled = true,
            onRemove = { viewModel.removeRule(it) },
            onChange = { item, label -> viewModel.setRuleLabel(item, label) },
        )
        // weight(1f) lets the rule list take the height left under the controls.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Each row is keyed by the rule value itself. Compose requires unique keys, so the
            // list must not contain the same rule twice.
            items(items.value.size, key = { items.value[it] }) { index -> content(this, index) }
        }
    }

    // The current rules serve as the set of already-added entries; the second set is empty here.
    // On confirm, the dialog is closed before the chosen paths are enqueued.
    picker?.let { listMode ->
        PerAppPickerContent(
            existingPackages = items.value.toSet(),
            existingProgramPaths = emptySet(),
            colors = colors,
            listMode = listMode,
            onConfirm = { paths -> picker = null; viewModel.enqueue(paths.toList()) },
            onDismiss = { picker = null },
        )
    }
    // Rules are cleared only from this dialog's confirm button, and both buttons close the dialog.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(strings.removeAllRulesPrompt(), color = colors.textPrimary) },
            confirmButton = {
                TextButton(onClick = { confirmClear = false; viewModel.clearRules() }) { Text(strings.clear(), color = colors.error) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel", color = colors.textSecondary) } },
            containerColor = colors.surface,
        )
    }
}
