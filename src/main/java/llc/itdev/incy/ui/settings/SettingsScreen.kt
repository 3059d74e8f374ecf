package llc.itdev.incy.presentation.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import llc.itdev.incy.app.model.LocalStrings
import llc.itdev.incy.app.model.languages
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.latency.ProfileViewModel
import llc.itdev.incy.latency.SettingsViewModel
import llc.itdev.incy.latency.ThemeViewModel
import llc.itdev.incy.latency.TrafficViewModel
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.presentation.ui.components.LinkBuilder
import llc.itdev.incy.presentation.ui.components.Notifier
import llc.itdev.incy.presentation.ui.components.incySurface
import llc.itdev.incy.presentation.ui.components.verticalScrollbar
import llc.itdev.incy.service.AppLog
import llc.itdev.incy.service.BackupPayload
import llc.itdev.incy.service.BackupService
import llc.itdev.incy.service.BackupSettings
import llc.itdev.incy.service.SingleInstance
import llc.itdev.incy.service.Socks5Credentials
import llc.itdev.incy.theme.LocalColors
import llc.itdev.incy.theme.ThemeMode
import llc.itdev.incy.ui.settings.CopyBackupJob
import llc.itdev.incy.ui.settings.ExportBackupJob
import llc.itdev.incy.ui.settings.ImportDialogAction
import llc.itdev.incy.ui.settings.PerAppProxyScreen
import llc.itdev.incy.ui.settings.ProfileImportScreen
import llc.itdev.incy.ui.settings.RestoreBackupJob
import llc.itdev.incy.ui.settings.RestoreLambda
import llc.itdev.incy.ui.settings.RoutingSettingsLambdas
import llc.itdev.incy.ui.settings.SaveDialogAction
import llc.itdev.incy.ui.settings.SaveFlowCollector
import llc.itdev.incy.ui.settings.SettingsScreenLambdas
import llc.itdev.incy.ui.settings.StatisticsScreenLambdas
import llc.itdev.incy.ui.settings.TunnelLogsScreen
import llc.itdev.incy.ui.settings.UrlSchemesScreenLambdas
import llc.itdev.incy.ui.settings.desktopIconOptions
import llc.itdev.incy.util.FileSizeFormatter
import org.koin.java.KoinJavaComponent

/** The pages the Settings screen opens from its list. */
private enum class SettingsPage { MAIN, ROUTING, PROFILE_IMPORT, PER_APP, STATISTICS, URL_SCHEMES, BACKUP, LOGS }

/**
 * Settings: appearance, connection, SOCKS5, routing profiles, per-app proxy, statistics, URL
 * schemes, backup, tunnel logs, start-up and tray options, log level.
 */
@Composable
fun Content(
    viewModel: SettingsViewModel,
    theme: ThemeViewModel,
    traffic: TrafficViewModel,
    profileViewModel: ProfileViewModel,
) {
    val colors = LocalColors.current
    var page by remember { mutableStateOf(SettingsPage.MAIN) }
    val back = { page = SettingsPage.MAIN }
    CompositionLocalProvider(LocalContentColor provides colors.textSecondary) {
        when (page) {
            SettingsPage.MAIN -> SettingsList(viewModel, theme) { page = it }
            SettingsPage.ROUTING -> RoutingProfilesPage(viewModel, profileViewModel, back) { page = SettingsPage.PROFILE_IMPORT }
            SettingsPage.PROFILE_IMPORT -> ProfileImportScreen(onBack = { page = SettingsPage.ROUTING })
            SettingsPage.PER_APP -> PerAppProxyScreen(viewModel, back)
            SettingsPage.STATISTICS -> StatisticsPage(traffic, back)
            SettingsPage.URL_SCHEMES -> UrlSchemesPage(back)
            SettingsPage.BACKUP -> BackupPage(back)
            SettingsPage.LOGS -> TunnelLogsScreen(viewModel, back)
        }
    }
}

@Composable
private fun SettingsList(viewModel: SettingsViewModel, theme: ThemeViewModel, open: (SettingsPage) -> Unit) {
    val colors = LocalColors.current
    val strings = LocalStrings.current
    val prefs = viewModel.preferences
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().verticalScrollbar(listState).padding(24.dp),
    ) {
        item { Title(strings.settingsLabel()) }
        item {
            Section("Appearance") {
                val mode by theme.statusColor.collectAsState()
                val provider by theme.selectedProvider.collectAsState()
                val themed by theme.subscriptions.collectAsState()
                Choice(
                    "Theme",
                    ThemeMode.entries.map { it.name to it.name.lowercase().replaceFirstChar(Char::uppercase) } +
                        themed.map { "provider:" + it.id to it.displayName },
                    if (provider.startsWith("provider:")) provider else mode.name,
                ) { key -> theme.setProvider(key) }
                val language by remember { prefs.language() }.collectAsState("system")
                Choice("Language", languages.map { it.code to it.nativeName }, language) { code ->
                    viewModel.update { setLanguage(code) }
                }
                val icon by remember { prefs.appIcon() }.collectAsState("default")
                Choice("Desktop icon", desktopIconOptions.map { it.key to it.label }, icon) { key ->
                    viewModel.update { setAppIcon(key) }
                }
                if (OsDetector.isMac) {
                    val hideDock by remember { prefs.hideDockIcon() }.collectAsState(false)
                    Toggle(strings.hideMenuBarIcon(), strings.dockIconNote(), hideDock) { on -> viewModel.update { setHideDockIcon(on) } }
                }
                val hw by prefs.hardwareAcceleration.collectAsState(true)
                Toggle(strings.hardwareAcceleration(), strings.hardwareAccelerationHint(), hw) { on ->
                    viewModel.update { setHardwareAcceleration(on) }
                }
                val reduceMotion by remember { prefs.reduceMotion() }.collectAsState(false)
                Toggle(strings.reduceMotion(), strings.reduceMotionHint(), reduceMotion) { on -> viewModel.update { setReduceMotion(on) } }
            }
        }
        item(content = SettingsScreenLambdas.settingsSpacerLambda1)
        item {
            Section("Connection") {
                val mode by prefs.tunnelMode.collectAsState(ConnectionMode.TUN.name)
                Choice("Mode", ConnectionMode.entries.map { it.name to it.name.replace('_', ' ').lowercase() }, mode) { key ->
                    viewModel.update { setTunnelMode(key) }
                }
                val killSwitch by prefs.killSwitch.collectAsState(false)
                Toggle("Kill switch", null, killSwitch) { on -> viewModel.update { setKillSwitch(on) } }
                val autoConnect by prefs.autoConnect.collectAsState(false)
                Toggle("Connect on start", null, autoConnect) { on -> viewModel.update { setAutoConnect(on) } }
                val remoteDns by prefs.remoteDns.collectAsState("")
                TextSetting("Remote DNS", remoteDns) { v -> viewModel.update { setRemoteDns(v) } }
                val domesticDns by prefs.domesticDns.collectAsState("")
                TextSetting("Direct DNS", domesticDns) { v -> viewModel.update { setDomesticDns(v) } }
                val bypass by prefs.customProxyBypass.collectAsState("")
                TextSetting("System proxy bypass", bypass) { v -> viewModel.update { setCustomProxyBypass(v) } }
            }
        }
        item(content = SettingsScreenLambdas.settingsSpacerLambda2)
        item {
            Section("SOCKS5 inbound") {
                var port by remember { mutableStateOf(prefs.getSocksPort().toString()) }
                TextSetting("Port", port) { v ->
                    port = v
                    v.toIntOrNull()?.takeIf { it in 1..65535 }?.let { p -> viewModel.update { setSocksPort(p) } }
                }
                val storedPort by remember { prefs.socksPort }.collectAsState(remember { prefs.getSocksPort() })
                if (port.toIntOrNull() !in 1..65535) {
                    Text("Not saved: the port must be 1–65535; port $storedPort stays in use", color = colors.error, fontSize = 12.sp)
                }
                val lan by prefs.allowLanConnections.collectAsState(true)
                Toggle("Allow LAN connections", null, lan) { on -> viewModel.update { setAllowLanConnections(on) } }
                val auth by prefs.socks5AuthEnabled.collectAsState(false)
                Toggle("Username and password", null, auth) { on -> viewModel.update { setSocks5AuthEnabled(on) } }
                val credentials = remember { Socks5Credentials(prefs) }
                val user by remember { prefs.socks5UsernameFlow() }.collectAsState("")
                if (auth) {
                    val pair by produceState<Pair<String, String>?>(null, user) {
                        value = withContext(Dispatchers.IO) { credentials.readCredentials() }
                    }
                    Text(
                        pair?.let { "${it.first} : ${it.second}" } ?: "—",
                        color = colors.textPrimary, fontSize = 13.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { scope.launch(Dispatchers.IO) { credentials.getCredentials() } }) { Text("New credentials") }
                        OutlinedButton(onClick = {
                            pair?.let {
                                LinkBuilder.copyToClipboard("${it.first}:${it.second}")
                                Notifier.showSuccess(strings.copiedNotice())
                            }
                        }, enabled = pair != null) { Text(strings.copyLabel()) }
                    }
                }
            }
        }
        item(content = SettingsScreenLambdas.settingsSpacerLambda3)
        item {
            Section(strings.routingProfile()) {
                val routing by prefs.routingProfilesEnabled.collectAsState(false)
                Toggle("Routing profiles", null, routing) { on -> viewModel.update { setRoutingEnabled(on) } }
                val autoRouting by prefs.autoRouting.collectAsState(false)
                Toggle("Take the profile a subscription provides", null, autoRouting) { on -> viewModel.update { setAutoRouting(on) } }
                NavRow("Profiles") { open(SettingsPage.ROUTING) }
            }
        }
        item(content = SettingsScreenLambdas.settingsSpacerLambda4)
        item {
            Section("Applications") {
                NavRow("Per-app proxy") { open(SettingsPage.PER_APP) }
                NavRow("Statistics") { open(SettingsPage.STATISTICS) }
                NavRow("URL schemes") { open(SettingsPage.URL_SCHEMES) }
                NavRow("Backup") { open(SettingsPage.BACKUP) }
            }
        }
        item(content = SettingsScreenLambdas.settingsSpacerLambda5)
        item {
            Section("Start-up and tray") {
                val autostart by remember { prefs.autostart() }.collectAsState(false)
                Toggle("Start with the system", null, autostart) { on -> viewModel.setAutostart(on) }
                val startMinimized by remember { prefs.startMinimized() }.collectAsState(false)
                Toggle("Start minimized", null, startMinimized) { on -> viewModel.update { setStartMinimized(on) } }
                val toTray by remember { prefs.minimizeToTray() }.collectAsState(true)
                Toggle("Close to tray", null, toTray) { on -> viewModel.update { setMinimizeToTray(on) } }
            }
        }
        item(content = SettingsScreenLambdas.settingsSpacerLambda6)
        item {
            Section(strings.tunnelLogs()) {
                val level by viewModel.logLevel.collectAsState()
                Choice(strings.logLevel(), AppLog.LogLevel.entries.map { it.value to it.label }, AppLog.LogLevel.parse(level).value) {
                    viewModel.setLogLevel(it)
                }
                NavRow(strings.tunnelLogs()) { open(SettingsPage.LOGS) }
            }
        }
        item(content = SettingsScreenLambdas.settingsSpacerLambda7)
    }
}

// ── Routing profiles ──────────────────────────────────────────────────────────

@Composable
private fun RoutingProfilesPage(
    viewModel: SettingsViewModel,
    profileViewModel: ProfileViewModel,
    onBack: () -> Unit,
    onImport: () -> Unit,
) {
    val colors = LocalColors.current
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    val profiles by profileViewModel.profiles.collectAsState()
    val active by profileViewModel.profileName.collectAsState()
    val geoPresent by profileViewModel.statusFlag.collectAsState()
    val geoTime by profileViewModel.usageFlow.collectAsState()
    var syncing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeader(strings.routingProfile(), onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = onImport,
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onAccent),
            ) { Text(strings.importProfile()) }
            OutlinedButton(
                onClick = {
                    val profile = profiles.firstOrNull { it.id == active } ?: return@OutlinedButton
                    syncing = true
                    scope.launch {
                        runCatching { profileViewModel.saveProfile(profile) }
                            .onFailure { Notifier.showError(strings.updateError()) }
                        syncing = false
                    }
                },
                enabled = !syncing,
            ) { Text("Update geo files") }
            Text(
                if (geoPresent && geoTime > 0) "Geo files: " + DateFormat.getDateTimeInstance().format(Date(geoTime)) else "Geo files: —",
                color = colors.textTertiary, fontSize = 12.sp,
            )
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(profiles, key = { it.id }) { profile ->
                Row(
                    Modifier.fillMaxWidth().incySurface().clickable { profileViewModel.switchProfile(profile.id) }.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = profile.id == active, onClick = { profileViewModel.switchProfile(profile.id) })
                    Column(Modifier.weight(1f)) {
                        Text(profile.name, color = colors.textPrimary, fontSize = 14.sp)
                        profile.sourceUrl?.let { Text(it, color = colors.textTertiary, fontSize = 11.sp, maxLines = 1) }
                    }
                    if (profile.sourceUrl != null) {
                        IconButton(onClick = {
                            scope.launch {
                                runCatching { profileViewModel.submitProfile(profile) }
                                    .onSuccess { Notifier.showSuccess(strings.subscriptionUpdated()) }
                                    .onFailure { Notifier.showError(strings.updateError()) }
                            }
                        }) { Icon(Icons.Default.Refresh, contentDescription = strings.refresh()) }
                    }
                    IconButton(onClick = { profileViewModel.duplicateProfile(profile.id) }, content = RoutingSettingsLambdas.copyIconLambda)
                    IconButton(onClick = {
                        profileViewModel.shareProfile(profile.id) {
                            LinkBuilder.copyToClipboard(it)
                            Notifier.showSuccess(strings.copiedMessage())
                        }
                    }, content = RoutingSettingsLambdas.shareIconLambda)
                    IconButton(onClick = { profileViewModel.removeProfileByName(profile.id) }) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
            }
            item(content = RoutingSettingsLambdas.listSpacerLambda)
        }
    }
}

// ── Statistics ────────────────────────────────────────────────────────────────

@Composable
private fun StatisticsPage(traffic: TrafficViewModel, onBack: () -> Unit) {
    val colors = LocalColors.current
    val stats by traffic.stats.collectAsState()
    LazyColumn(Modifier.fillMaxSize().padding(24.dp)) {
        item { PageHeader("Statistics", onBack) }
        item(content = StatisticsScreenLambdas.statisticsSpacerLambda)
        item {
            Section("Today") {
                StatLine("Upload", FileSizeFormatter.formatSize(stats.todayUploadBytes))
                StatLine("Download", FileSizeFormatter.formatSize(stats.todayDownloadBytes))
                StatLine("Connected", "${stats.todayConnectionTimeMinutes} min")
                TextButton(onClick = { traffic.resetDailyTraffic() }) { Text("Reset today", color = colors.accent) }
            }
        }
        item(content = StatisticsScreenLambdas.statisticsSpacerLambda)
        item {
            Section("Last 7 days") {
                val max = stats.weeklyUsage.maxOfOrNull { it.uploadBytes + it.downloadBytes }?.coerceAtLeast(1) ?: 1
                stats.weeklyUsage.forEach { day ->
                    val total = day.uploadBytes + day.downloadBytes
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(day.day, color = colors.textSecondary, fontSize = 12.sp, modifier = Modifier.width(40.dp))
                        Box(
                            Modifier.height(10.dp).width((200 * total / max).toInt().coerceAtLeast(1).dp)
                                .incySurface(color = colors.accent, borderColor = colors.accent),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(FileSizeFormatter.formatSize(total), color = colors.textPrimary, fontSize = 12.sp)
                    }
                }
                TextButton(onClick = { traffic.resetWeeklyTraffic() }) { Text("Reset week", color = colors.accent) }
            }
        }
        item(content = StatisticsScreenLambdas.statisticsSpacerLambda)
        item {
            Section("All time") {
                StatLine("Upload", FileSizeFormatter.formatSize(stats.totalUploadBytes))
                StatLine("Download", FileSizeFormatter.formatSize(stats.totalDownloadBytes))
                StatLine("Connected", "${stats.totalConnectionTimeMinutes} min")
                StatLine("Connections", stats.connectionsCount.toString())
                StatLine("Last server", stats.lastConnectedServer ?: "—")
                StatLine("Last connected", stats.lastConnectedAt?.let { DateFormat.getDateTimeInstance().format(Date(it)) } ?: "—")
            }
        }
    }
}

@Composable
private fun StatLine(label: String, value: String) {
    val colors = LocalColors.current
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = colors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = colors.textPrimary, fontSize = 13.sp)
    }
}

// ── URL schemes ───────────────────────────────────────────────────────────────

@Composable
private fun UrlSchemesPage(onBack: () -> Unit) {
    val colors = LocalColors.current
    val scope = rememberCoroutineScope()
    LazyColumn(Modifier.fillMaxSize().padding(24.dp)) {
        item { PageHeader("URL schemes", onBack) }
        item(content = UrlSchemesScreenLambdas.urlSchemesSpacerLambda)
        item {
            Section("Links INCY opens") {
                Text(
                    "incy://, awg://, amneziawg://, vpn:// and, where no other program handles them, vless://, vmess://, trojan://, ss://",
                    color = colors.textSecondary, fontSize = 13.sp,
                )
                Button(
                    onClick = {
                        scope.launch(Dispatchers.IO) {
                            SingleInstance.registerWindowsScheme()
                            SingleInstance.registerLinuxScheme()
                            Notifier.showSuccess("Registered")
                        }
                    },
                    enabled = OsDetector.isWindows || OsDetector.isLinux,
                    colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onAccent),
                ) { Text("Register again") }
            }
        }
    }
}

// ── Backup ────────────────────────────────────────────────────────────────────

@Composable
private fun BackupPage(onBack: () -> Unit) {
    val colors = LocalColors.current
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    val service = remember { KoinJavaComponent.get<BackupService>(BackupService::class.java) }
    val password = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val isError = remember { mutableStateOf(false) }
    val link = remember { mutableStateOf<String?>(null) }
    val linkShown = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf("") }
    val askPassword = remember { mutableStateOf(false) }
    val wrongPassword = remember { mutableStateOf(false) }
    val payload = remember { mutableStateOf<BackupPayload?>(null) }
    val mode = remember { mutableStateOf(BackupSettings.MERGE) }
    // incy://backup/ links handed over by the deep-link dispatcher.
    LaunchedEffect(Unit) {
        service.messages.collect(SaveFlowCollector(service, pending, askPassword, payload, mode, strings, message, isError))
    }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeader("Backup", onBack)
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Password (empty = built-in key)") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = SaveDialogAction(scope, service, strings, password, message, isError),
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onAccent),
            ) { Text("Export to file") }
            OutlinedButton(onClick = {
                scope.launch { ExportBackupJob(service, strings, password, link, linkShown, message, isError)() }
            }) { Text("Create link") }
            OutlinedButton(onClick = {
                scope.launch { CopyBackupJob(service, strings, password, link, message, isError)() }
            }) { Text(strings.copyLabel()) }
            OutlinedButton(onClick = ImportDialogAction(scope, strings, service, pending, askPassword, message, isError, payload, mode)) {
                Text("Import from file")
            }
        }
        if (linkShown.value) link.value?.let { Text(it, color = colors.textSecondary, fontSize = 11.sp, maxLines = 3) }
        if (message.value.isNotEmpty()) {
            Text(message.value, color = if (isError.value) colors.error else colors.success, fontSize = 13.sp)
        }
        payload.value?.let { p ->
            Column(Modifier.fillMaxWidth().incySurface().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "${p.subscriptions.size} subscriptions, ${p.manualConfigs.size} servers, ${p.routingProfiles.size} routing profiles",
                    color = colors.textPrimary, fontSize = 13.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BackupSettings.entries.forEach { m ->
                        FilterChip(selected = mode.value == m, onClick = { mode.value = m }, label = { Text(m.name.lowercase()) })
                    }
                }
                Button(
                    onClick = {
                        payload.value = null
                        scope.launch { RestoreBackupJob(service, p, mode, strings, message, isError)() }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onAccent),
                ) { Text("Restore") }
            }
        }
    }
    if (askPassword.value) {
        var entered by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { askPassword.value = false; pending.value = "" },
            title = { Text("Backup password", color = colors.textPrimary) },
            text = {
                Column {
                    OutlinedTextField(
                        value = entered, onValueChange = { entered = it }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    if (wrongPassword.value) Text("Wrong password", color = colors.error, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        RestoreLambda(strings, service, pending.value, entered, pending, askPassword, wrongPassword, payload, mode, message, isError)()
                    }
                }) { Text("OK", color = colors.accent) }
            },
            dismissButton = {
                TextButton(onClick = { askPassword.value = false; pending.value = "" }) { Text("Cancel", color = colors.textSecondary) }
            },
            containerColor = colors.surface,
        )
    }
}

// ── Shared rows ───────────────────────────────────────────────────────────────

@Composable
private fun Title(text: String) {
    Text(
        text, color = LocalColors.current.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 16.dp),
    )
}

@Composable
private fun PageHeader(title: String, onBack: () -> Unit) {
    val colors = LocalColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = LocalStrings.current.back(), tint = colors.accent)
        }
        Text(title, color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalColors.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = colors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Column(
            Modifier.fillMaxWidth().incySurface().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

@Composable
private fun Toggle(label: String, hint: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    val colors = LocalColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = colors.textPrimary, fontSize = 14.sp)
            hint?.let { Text(it, color = colors.textTertiary, fontSize = 11.sp) }
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun Choice(label: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    val colors = LocalColors.current
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Box {
            TextButton(onClick = { open = true }) {
                Text(options.firstOrNull { it.first == selected }?.second ?: selected, color = colors.accent)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { (key, text) ->
                    DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onSelect(key) })
                }
            }
        }
    }
}

/** A text setting; shows the stored [value] until the user types. */
@Composable
private fun TextSetting(label: String, value: String, onChange: (String) -> Unit) {
    val colors = LocalColors.current
    var typed by remember { mutableStateOf<String?>(null) }
    OutlinedTextField(
        value = typed ?: value,
        onValueChange = { typed = it; onChange(it) },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        textStyle = androidx.compose.ui.text.TextStyle(color = colors.textPrimary, fontSize = 13.sp),
    )
}

@Composable
private fun NavRow(label: String, onClick: () -> Unit) {
    val colors = LocalColors.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}
