/*
 * Shows the app's tunnel log files in a scrollable, filterable list, with a menu to change the log
 * level and actions to refresh, copy, export and clear the logs. A loop that runs while the screen
 * is shown rebuilds the file list about every two seconds and rereads the selected file, but only
 * while the app is visible. The parsed entries go through the query and category filter before
 * they are shown, counted, copied or used to pick an empty-state message. The file list, the
 * selected index, the entries and the read job are state shared between the polling loop, the file
 * tabs and the bottom actions.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import llc.itdev.incy.util.LogCategory
import llc.itdev.incy.util.LogEntry
import llc.itdev.incy.util.LogRedactor
import llc.itdev.incy.util.OutboundLogParser
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.ProcessMemoryDiagnostics
import llc.itdev.incy.platform.VisibilityState
import llc.itdev.incy.app.model.LocalStrings
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.theme.LocalColors
import llc.itdev.incy.theme.ThemeColors
import llc.itdev.incy.presentation.ui.components.LogFilterBar
import llc.itdev.incy.presentation.ui.components.verticalScrollbar
import llc.itdev.incy.latency.SettingsViewModel
import llc.itdev.incy.service.AppLog
import llc.itdev.incy.service.AppLog.LogLevel
import llc.itdev.incy.service.LogCollector
import llc.itdev.incy.service.XrayHelper

@Composable
fun TunnelLogsScreen(
    settingsViewModel: SettingsViewModel,
    onBack: () -> Unit,
) {
    val colors = LocalColors.current
    val strings = LocalStrings.current

    // Holds every parsed entry of the selected file; only loadSelectedLog and the clear action
    // replace it.
    var entries by remember { mutableStateOf<List<LogEntry>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(LogCategory.ALL) }
    // Keyed on all three inputs, so the filter reruns only when the entries, the query or the
    // category change, not on every recomposition.
    val filteredEntries = remember(entries, query, category) {
        OutboundLogParser.filterEntries(entries, query, category)
    }
    // A blank query with category ALL counts as no filter; this switches the copy label and the
    // auto-scroll target.
    val filterActive = query.isNotBlank() || category != LogCategory.ALL
    val scope = rememberCoroutineScope()
    // Kept so a new read, or the clear action, can cancel a read that is still running.
    var readJob by remember { mutableStateOf<Job?>(null) }

    var logFiles by remember { mutableStateOf<List<Pair<String, File>>>(emptyList()) }
    // Index into logFiles, not a path, so refreshLogFiles has to map it back to the same file
    // after the list changes.
    var selectedLogFile by remember { mutableIntStateOf(0) }
    val logLevelState = settingsViewModel.logLevel.collectAsState()
    // The header label, menu highlight and empty-state hints all come from this one parsed value
    // of the view model's level string.
    val currentLevel = LogLevel.parse(logLevelState.value)

    // Rebuilds the file list and keeps the previously selected file selected when it still exists
    fun refreshLogFiles() {
        // The Xray helper log is added only on macOS and Linux; on other systems null is passed
        // for it.
        val files = LogCollector.collectLogFiles(
            AppPaths.cacheDir,
            AppPaths.logFile,
            if (OsDetector.isMac || OsDetector.isLinux) XrayHelper.logFile else null,
        )
        // Read before logFiles is replaced, because afterwards the index would point into the new
        // list.
        val selectedPath = logFiles.getOrNull(selectedLogFile)?.second?.absolutePath
        logFiles = files
        // If the old file is gone, or there was none, indexOfFirst gives -1 and coerceAtLeast
        // turns it into 0. Example: the old list was A, B, C with B at index 1, and the new list
        // is B, C, so B is found at index 0 and stays selected.
        selectedLogFile = files.indexOfFirst { it.second.absolutePath == selectedPath }.coerceAtLeast(0)
    }

    fun loadSelectedLog() {
        // The file is null when the list is empty or the index is out of range, and that null goes
        // on to readEntries.
        val file = logFiles.getOrNull(selectedLogFile)?.second
        readJob?.cancel()
        // The file is read on the IO dispatcher, and the result is assigned back in the
        // composition's scope. Cancelling the previous job first means an earlier, slower read
        // does not later overwrite the newer result.
        readJob = scope.launch {
            entries = withContext(Dispatchers.IO) { OutboundLogParser.readEntries(file) }
        }
    }

    // Keyed on Unit, so one loop starts when the screen enters composition and is cancelled when
    // it leaves. Each pass waits until the app is visible, then refreshes the file list before
    // reading, so the read uses the index that refresh kept.
    LaunchedEffect(Unit) {
        while (true) {
            VisibilityState.awaitVisible()
            refreshLogFiles()
            loadSelectedLog()
            delay(2000L)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.backgroundBrush)) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(36.dp)) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.textSecondary,
                )
            }
            // Weighted spacers on both sides keep the title column centred between the back button
            // and the level button.
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(strings.tunnelLogs(), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(currentLevel.label, color = colors.textSecondary, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            var showLevelMenu by remember { mutableStateOf(false) }
            Box {
                TextButton(
                    onClick = { showLevelMenu = true },
                    modifier = Modifier.semantics {
                        // The button's content is only a label and an icon, so this combines the
                        // "log level" caption with the current level for accessibility.
                        contentDescription = strings.logLevel() + ": " + currentLevel.label
                    },
                ) {
                    Text(currentLevel.label, color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.accent,
                    )
                }
                DropdownMenu(
                    expanded = showLevelMenu,
                    onDismissRequest = { showLevelMenu = false },
                    containerColor = colors.card,
                ) {
                    // Each choice updates both the view model, which the header reads back through
                    // collectAsState, and AppLog, so the shown level matches the one in effect.
                    LogLevel.entries.forEach { level ->
                        DropdownMenuItem(
                            text = { Text(level.label, color = if (level == currentLevel) colors.accent else colors.textPrimary) },
                            onClick = {
                                settingsViewModel.setLogLevel(level.value)
                                AppLog.setLevel(level)
                                showLevelMenu = false
                            },
                        )
                    }
                }
            }
        }

        // Tabs appear only when there is more than one file to choose from; with one file it is
        // already the selected one.
        if (logFiles.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.card.copy(alpha = 0.3f))
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                logFiles.forEachIndexed { index, (name, _) ->
                    Text(
                        text = name,
                        color = if (selectedLogFile == index) colors.accent else colors.textSecondary,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = if (selectedLogFile == index) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selectedLogFile == index) colors.accent.copy(alpha = 0.1f) else colors.surface.copy(alpha = 0.5f))
                            .clickable {
                                // Sets the index before loading, because loadSelectedLog reads
                                // selectedLogFile to choose the file.
                                selectedLogFile = index
                                loadSelectedLog()
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        }

        // A fixed hint text, shown in every state of the screen, including when the list is empty.
        Text(
            text = "Журнал приложения доступен без подключения. Для подробных логов ядра выберите info и переподключите VPN. После проверки верните уровень none.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = colors.textSecondary,
            fontSize = 12.sp,
        )

        LogFilterBar(query, { query = it }, category, { category = it }, filteredEntries.size, entries.size)

        // Log content
        if (entries.isNotEmpty() && filteredEntries.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Text(strings.noMatchingEntries(), color = colors.textSecondary)
            }
        } else if (entries.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("📄", fontSize = 40.sp)
                    Spacer(Modifier.height(12.dp))
                    // With no files found, the hint depends only on the level: one text for NONE,
                    // another for any other level.
                    if (logFiles.isEmpty()) {
                        Text(
                            if (currentLevel == LogLevel.NONE) "Логи отключены" else "Переподключите VPN для начала записи",
                            color = colors.textSecondary,
                            fontSize = 14.sp,
                        )
                    } else {
                        Text("Лог пуст", color = colors.textSecondary, fontSize = 14.sp)
                        // Levels other than NONE and ERROR need no extra line under "empty log".
                        when (currentLevel) {
                            LogLevel.NONE -> {
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "Логи отключены — выберите уровень для записи",
                                    color = colors.textSecondary,
                                    fontSize = 12.sp,
                                )
                            }
                            LogLevel.ERROR -> {
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "Уровень: error — записываются только ошибки",
                                    color = colors.textSecondary,
                                    fontSize = 12.sp,
                                )
                            }
                            else -> {}
                        }
                    }
                }
            }
        } else {
            val listState = rememberLazyListState()
            // With an active filter jump to the top, otherwise follow the newest line
            LaunchedEffect(filteredEntries.size, query, category) {
                if (filteredEntries.isNotEmpty()) {
                    if (filterActive) {
                        listState.scrollToItem(0)
                    } else {
                        listState.animateScrollToItem(filteredEntries.size - 1)
                    }
                }
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
                    .verticalScrollbar(listState),
                state = listState,
                contentPadding = PaddingValues(12.dp),
            ) {
                // Entry ids act as LazyColumn keys, and Compose requires keys to be unique within
                // the list.
                itemsIndexed(filteredEntries, key = { _, entry -> entry.id }) { _, entry ->
                    Text(
                        text = entry.text,
                        color = levelColor(entry.text, colors),
                    )
                }
            }
        }

        HorizontalDivider(color = colors.border)

        // Bottom action row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.card)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Does the same two steps as one pass of the polling loop, but right away and even
            // when the app is not visible.
            BottomAction(Icons.Default.Refresh, strings.refresh(), colors.accent) {
                refreshLogFiles()
                loadSelectedLog()
            }
            // Copies filteredEntries, so with a filter active only the matching lines reach the
            // clipboard. The label switches to say so.
            BottomAction(Icons.Default.ContentCopy, if (filterActive) strings.copyMatches() else "Копировать", colors.accent) {
                copyLogToClipboard(filteredEntries)
            }
            BottomAction(Icons.Default.Share, strings.exportAll(), colors.accent) {
                exportLog(logFiles, strings)
            }
            // Cancels any running read first, so it cannot fill entries again after they are
            // cleared. It removes xray.log and xray_1.log to xray_5.log under cacheDir/logs and
            // empties the in-memory state. The polling loop rebuilds the list on its next pass.
            BottomAction(Icons.Default.Delete, strings.clear(), colors.error.copy(alpha = 0.7f)) {
                readJob?.cancel()
                AppLog.clear()
                val cacheLogDir = File(AppPaths.cacheDir, "logs")
                for (i in 1..5) File(cacheLogDir, "xray_$i.log").delete()
                File(cacheLogDir, "xray.log").delete()
                entries = emptyList()
                logFiles = emptyList()
                selectedLogFile = 0
            }
        }

        // Shown as "matching / total", for example "12 / 340" when the filter keeps 12 of 340
        // entries.
        Text(
            text = "${filteredEntries.size} / ${entries.size}",
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.card)
                .padding(bottom = 8.dp),
            color = colors.textSecondary,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One icon over a small label in a clickable column. The label is drawn at 70% of the tint's
 * alpha, and the icon has no content description, so the label text carries the meaning.
 */
@Composable
private fun BottomAction(
    icon: ImageVector,
    label: String,
    tint: Color,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.height(4.dp))
        Text(label, color = tint.copy(alpha = 0.7f), fontSize = 10.sp)
    }
}

/**
 * The checks run top to bottom and the first match wins, on a lowercased copy of the line. So
 * "Failed after connected" gets the error colour, "WARN retry" gets the warning colour, and a line
 * with none of the words gets the primary text colour at 80% alpha.
 */
fun levelColor(line: String, colors: ThemeColors): Color = when {
    line.lowercase().contains("error") || line.lowercase().contains("failed") -> colors.error
    line.lowercase().contains("warning") || line.lowercase().contains("warn") -> colors.warning
    line.lowercase().contains("success") || line.lowercase().contains("connected") -> colors.success
    else -> colors.textPrimary.copy(alpha = 0.8f)
}

/**
 * Joins the lines with "\n" and puts them on the system clipboard through AWT, with no clipboard
 * owner to notify.
 */
private fun copyLogToClipboard(lines: List<LogEntry>) {
    val text = lines.joinToString("\n") { it.text }
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    val selection = StringSelection(text)
    clipboard.setContents(selection, null)
}

/**
 * Writes every listed file, not just the selected one, into a single UTF-8 text file that the user
 * picks in a Swing save dialog with no parent window. The dialog suggests incy-logs.txt in the
 * chooser's current directory.
 */
private fun exportLog(logFiles: List<Pair<String, File>>, strings: Strings) {
    val chooser = JFileChooser()
    chooser.dialogTitle = strings.exportLogs()
    chooser.selectedFile = File("incy-logs.txt")
    if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
        try {
            // Any exception while writing is caught and ignored, so the user sees no message when
            // the export fails.
            chooser.selectedFile.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write("INCY v3.9.5 / ${System.getProperty("os.name")} ${System.getProperty("os.version")}")
                writer.newLine()
                writer.write("=== Process memory (export time) ==="); writer.newLine()
                // The memory snapshot is taken when the export runs, not when the logs were
                // written.
                writer.write(ProcessMemoryDiagnostics.snapshot())
                writer.newLine()
                writer.write("=== Tunnel diagnostics ==="); writer.newLine()
                for ((name, file) in logFiles) {
                    // Files that are missing or have zero length are skipped entirely, without a
                    // section heading.
                    if (!file.exists() || file.length() == 0L) continue
                    writer.write("=== $name ==="); writer.newLine()
                    file.bufferedReader(Charsets.UTF_8).use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            // Each line passes through LogRedactor.redactUrls before it is
                            // written. Because of the loop condition, line is never null here, so
                            // the "" fallback is never used.
                            writer.write(LogRedactor.redactUrls(line ?: "")); writer.newLine()
                        }
                    }
                    // A blank line separates each file's section from the next one.
                    writer.newLine()
                }
            }
        } catch (_: Exception) {}
    }
}
