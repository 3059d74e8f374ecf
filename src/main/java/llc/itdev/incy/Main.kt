/*
 * Starts the desktop app. It runs the startup helper mode or prepares rendering, folders and
 * logging, then takes the single-instance lock, restores a stale proxy, starts Koin and reads a
 * few preferences synchronously. After that it opens the Compose application. There, shared states
 * tie the tray, the IPC and event collectors and the window together: visible shows or hides the
 * window, windowAlive decides whether the window exists at all, and restoreCount triggers
 * bring-to-front. Long-lived effects handle incoming links, service events, saved geometry, render
 * visibility, the hidden-window release and auto-connect. Quitting disconnects first and waits at
 * most five seconds before exiting.
 */
package llc.itdev.incy

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.latency.VpnViewModel
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.VisibilityState
import llc.itdev.incy.service.AppLog
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.VpnConnectionManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import llc.itdev.incy.app.model.ProvideStrings
import llc.itdev.incy.app.ui.MainWindow
import llc.itdev.incy.data.config.PremiumIntegration
import llc.itdev.incy.latency.ConfigViewModel
import llc.itdev.incy.latency.ProfileViewModel
import llc.itdev.incy.latency.ServerImportViewModel
import llc.itdev.incy.latency.SettingsViewModel
import llc.itdev.incy.latency.ThemeViewModel
import llc.itdev.incy.latency.TrafficViewModel
import llc.itdev.incy.platform.AccessBridgeActivator
import llc.itdev.incy.platform.AppIndicatorTray
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.MacDockManager
import llc.itdev.incy.platform.PlatformSecretStore
import llc.itdev.incy.platform.RenderDiagnostics
import llc.itdev.incy.platform.SystemProxySettings
import llc.itdev.incy.platform.TrayIconRemover
import llc.itdev.incy.platform.TrayStopHandle
import llc.itdev.incy.platform.WindowGeometry
import llc.itdev.incy.platform.WindowPlacer
import llc.itdev.incy.platform.WindowsStartupHelper
import llc.itdev.incy.presentation.ui.components.IncyTitleBar
import llc.itdev.incy.presentation.ui.components.NotifierHost
import llc.itdev.incy.service.AutoUpdateService
import llc.itdev.incy.service.RoutingAutoUpdater
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.FileLogger
import llc.itdev.incy.service.LegacyHelperCleanup
import llc.itdev.incy.service.SingleInstance
import llc.itdev.incy.theme.IncyTheme
import llc.itdev.incy.theme.ThemeColors
import llc.itdev.incy.theme.reduceMotionLocal
import org.koin.core.context.startKoin
import java.awt.GraphicsEnvironment
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import javax.imageio.ImageIO
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // In startup helper mode nothing else here runs: no logger, lock, Koin or window.
    if (WindowsStartupHelper.requested(args)) { WindowsStartupHelper.run(args); return }
    // Render settings must be in place before the first window exists.
    AccessBridgeActivator.activateIfNeeded()
    RenderDiagnostics.configureIfNeeded()
    AppPaths.ensureDirectories()
    FileLogger.setLogDir(AppPaths.cacheDir)
    // A second launch hands its link (or __SHOW__) to the running instance and ends here.
    if (!SingleInstance.tryAcquire(args)) exitProcess(0)
    // Only the instance that won the lock gets here, so a second launch never registers the
    // schemes again.
    SingleInstance.registerWindowsScheme()
    SingleInstance.registerLinuxScheme()
    // A proxy left set by a crashed session is put back; secrets move from plain files to the OS store.
    SystemProxySettings.restoreOnStartupIfStale()
    PlatformSecretStore.migrateToKeyring()

    // Koin is built after the single-instance check, so an exiting second launch never creates
    // view models or starts services.
    val koin = startKoin { modules(appModule) }.koin
    val preferences = koin.get<PreferencesManager>()
    // What the log file gets follows the log-level setting from the start.
    AppLog.setLevel(AppLog.LogLevel.parse(runBlocking { preferences.logLevel.first() }))
    AppLogger.startSession()
    val vpn = koin.get<VpnViewModel>()
    val config = koin.get<ConfigViewModel>()
    val settings = koin.get<SettingsViewModel>()
    val themeViewModel = koin.get<ThemeViewModel>()
    val traffic = koin.get<TrafficViewModel>()
    val profile = koin.get<ProfileViewModel>()
    val serverImport = koin.get<ServerImportViewModel>()
    val router = koin.get<DeepLinkHandler>()
    // These background services start before any window exists, and they run even when the app
    // starts hidden.
    koin.get<AutoUpdateService>().start()
    koin.get<RoutingAutoUpdater>().start()
    koin.get<PremiumIntegration>().syncOnAppOpen()

    val link = args.firstOrNull { it.contains("://") }
    // Read once per run: changing start-minimized later only affects the next launch.
    val startHidden = runBlocking { preferences.startMinimized().first() }
    if (runBlocking { preferences.hideDockIcon().first() }) MacDockManager.hideFromDock()

    application {
        val scope = rememberCoroutineScope()
        // remember makes the screen query and geometry restore happen once, not on every
        // recomposition. A null result falls back to 1100×720 dp, centered.
        val saved = remember {
            val screens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }
            WindowPlacer.restore(preferences.windowGeometry, screens)
        }
        val windowState = rememberWindowState(
            size = saved?.let { DpSize(it.width.dp, it.height.dp) } ?: DpSize(1100.dp, 720.dp),
            position = saved?.let { WindowPosition(it.x.dp, it.y.dp) } ?: WindowPosition(Alignment.Center),
        )
        // Initial visibility comes from start-minimized. The tray setup below can still force it
        // true when no tray is available.
        val visible = remember { mutableStateOf(!startHidden) }
        val windowAlive = remember { mutableStateOf(true) }
        // The counter's value is never read for meaning: each change only re-runs the
        // bring-to-front effect keyed on it.
        val restoreCount = remember { mutableStateOf(0) }
        val connectionState by VpnConnectionManager.connectionState.collectAsState()
        // The label follows VpnViewModel.toggleConnection: it disconnects only from these states.
        val connected = connectionState in setOf(ConnectionState.CONNECTED, ConnectionState.CONNECTING, ConnectionState.RECONNECTING)
        // The wait on DISCONNECTED is capped at 5000 ms. On timeout, withTimeoutOrNull returns
        // null and the app exits anyway, so a stuck disconnect delays quitting by five seconds at
        // most.
        val quit: () -> Unit = {
            scope.launch {
                VpnConnectionManager.disconnect()
                withTimeoutOrNull(5000) { VpnConnectionManager.connectionState.first { it == ConnectionState.DISCONNECTED } }
                exitApplication()
            }
        }
        // These ids must match the ones in the popup menu and in the indicator JSON below. Any
        // other id is silently ignored.
        val onTrayItem: (String) -> Unit = { id ->
            when (id) {
                "show" -> SingleInstance.requestShow()
                "toggle" -> vpn.toggleConnection()
                "quit" -> quit()
            }
        }

        // Tray: the AppIndicator helper on Linux when it works, else the AWT tray.
        val connectItem = remember { MenuItem("Connect") }
        val indicator = remember { AppIndicatorTray(onTrayItem) { SingleInstance.requestShow() } }
        // With no tray at all, the window shows and closing it quits.
        val trayMade = remember { mutableStateOf(false) }
        // Runs once and ends in one of three ways. If the indicator starts, its handle stops it on
        // dispose. If there is no system tray, the window is forced visible and nothing is
        // disposed. Otherwise an AWT tray icon is built and added, and its remover is returned.
        DisposableEffect(Unit) {
            if (indicator.start()) return@DisposableEffect TrayStopHandle(indicator).also { trayMade.value = true }
            // Forcing the window visible even when start-minimized is set keeps the app reachable,
            // since nothing else could show it.
            if (!SystemTray.isSupported()) return@DisposableEffect onDispose { }.also { visible.value = true }
            val menu = PopupMenu().apply {
                add(MenuItem("Show").apply { addActionListener { onTrayItem("show") } })
                // The remembered connectItem is used here so the label effect below can rename
                // this same menu entry.
                add(connectItem.apply { addActionListener { onTrayItem("toggle") } })
                addSeparator()
                add(MenuItem("Quit").apply { addActionListener { onTrayItem("quit") } })
            }
            val image = Thread.currentThread().contextClassLoader.getResourceAsStream("icons/icon_1.png")?.use { ImageIO.read(it) }
            val icon = TrayIcon(image, "INCY", menu).apply {
                isImageAutoSize = true
                // Activating the icon itself, not just the menu, shows the window.
                addActionListener { onTrayItem("show") }
            }
            // A failed add becomes trayMade = false instead of an exception. The close handler
            // then quits instead of hiding to a tray that does not exist.
            trayMade.value = runCatching { SystemTray.getSystemTray().add(icon) }.isSuccess
            if (!trayMade.value) visible.value = true
            TrayIconRemover(icon)
        }
        // Keyed on the boolean, not the state, so a change from CONNECTING to CONNECTED keeps the
        // same label and does not re-run. Both tray kinds are updated whichever one is active.
        LaunchedEffect(connected) {
            val label = if (connected) "Disconnect" else "Connect"
            connectItem.label = label
            // The label is spliced in unescaped; it is only ever Connect or Disconnect.
            indicator.update(
                """{"items":[{"id":"show","label":"Show"},{"id":"toggle","label":"$label"},{"id":"quit","label":"Quit"}]}"""
            )
        }

        // A level that changes elsewhere, as by a backup restore, takes effect at once.
        LaunchedEffect(Unit) { preferences.logLevel.collect { AppLog.setLevel(AppLog.LogLevel.parse(it)) } }
        // These collectors live as long as the application composition and are not restarted.
        LaunchedEffect(Unit) { SingleInstance.urls.collect(IpcLinkCollector(router)) }
        LaunchedEffect(Unit) { router.mutableState.collect(ServiceEventCollector(preferences, router)) }
        LaunchedEffect(Unit) { CollectSharedFlowJob(windowState, visible, restoreCount).run() }
        // These steps run in sequence: the start-up save finishes before the migration check. The
        // legacy helper check runs on the IO dispatcher so it does not block the UI thread.
        LaunchedEffect(Unit) {
            SavePreferenceOnStart(preferences).run()
            MigrateIfNeeded(preferences).run()
            if (withContext(Dispatchers.IO) { LegacyHelperCleanup.hasLegacySudo() }) restartNotice()
        }
        // Handles only the link from this process's own arguments, and only once. Links from later
        // launches arrive through the IPC collector above.
        LaunchedEffect(Unit) { link?.let { router.handleDeepLink(it) } }
        LaunchedEffect(Unit) { trackWindowGeometry(windowState, preferences) }
        LaunchedEffect(Unit) { trackRenderVisibility(windowState, visible) }
        // Keyed on visible, so each show or hide cancels the previous run. Showing the window
        // within the release delay therefore stops a pending release.
        LaunchedEffect(visible.value) { releaseHiddenWindow(visible, windowAlive) }
        // The preference is read once. If auto-connect is on, this suspends until a config is
        // active, which may be never, and then connects only if still disconnected.
        LaunchedEffect(Unit) { if (preferences.autoConnect.first()) autoConnect(awaitActiveConfig(vpn), vpn) }

        // Closing hides the window to the tray unless the user turned that off or there is no tray.
        val minimizeToTray by preferences.minimizeToTray().collectAsState(true)
        // Both conditions must hold to hide. For example, minimize-to-tray on but a failed tray
        // add means closing quits.
        val close: () -> Unit = { if (minimizeToTray && trayMade.value) visible.value = false else quit() }
        // When windowAlive is false the Window leaves composition entirely, which runs its dispose
        // effects, including the geometry save. Setting it true again rebuilds the window.
        if (windowAlive.value) Window(
            onCloseRequest = close,
            state = windowState,
            visible = visible.value,
            title = "INCY",
            undecorated = true,
            onKeyEvent = ShortcutKeyHandler(vpn),
        ) {
            val mode by themeViewModel.statusColor.collectAsState()
            // Kept as a State, not a delegated value, because LoadTaskbarIcon is handed the State
            // itself.
            val iconName = preferences.appIcon().collectAsState("default")
            val language by preferences.language().collectAsState("system")
            val reduceMotion by preferences.reduceMotion().collectAsState(false)
            val uiScale by preferences.uiScale().collectAsState(100)
            val disableFontSmoothing by preferences.disableFontSmoothing().collectAsState(false)
            // Re-runs on each status colour change, with the resolved theme colours for that mode.
            LaunchedEffect(mode) { ApplyWindowBackground(ThemeColors.resolve(mode), this@Window).run() }
            LaunchedEffect(iconName.value) { LoadTaskbarIcon(iconName).run() }
            LaunchedEffect(restoreCount.value) { BringWindowToFront(this@Window, restoreCount).run() }
            LaunchedEffect(visible.value) { LogWindowShown(this@Window, visible).run() }
            DisposableEffect(Unit) {
                val listener = FocusStateListener()
                window.addWindowFocusListener(listener)
                RemoveFocusListenerOnDispose(this@Window, listener)
            }
            // Fires whenever the Window leaves composition: on quit, and also when a hidden window
            // is released on Windows.
            DisposableEffect(Unit) { SaveGeometryOnDispose(preferences, windowState) }

            IncyTheme(themeViewModel, disableFontSmoothing = disableFontSmoothing) {
                ProvideStrings(language) {
                    val density = LocalDensity.current
                    CompositionLocalProvider(
                        reduceMotionLocal provides reduceMotion,
                        LocalDensity provides Density(density.density * uiScale / 100f, density.fontScale),
                    ) {
                        Box {
                            Column {
                                IncyTitleBar(this@Window, windowState, onClose = close)
                                MainWindow(vpn, config, settings, themeViewModel, serverImport, traffic, profile)
                            }
                            // Placed after the Column inside the Box, so notices draw on top of
                            // the main content.
                            NotifierHost()
                        }
                    }
                }
            }
        }
    }
}

/** Size and position of a floating window with a known position; null when maximized, fullscreen or unplaced. */
fun WindowState.currentGeometry(): WindowGeometry? {
    // A centered window whose position has not become absolute yet gives null. Nothing is saved
    // until it has a concrete position.
    if (placement != WindowPlacement.Floating || position !is WindowPosition.Absolute) return null
    // Dp values are stored as raw floats; the restore path turns them back into dp, so the units
    // round-trip.
    return WindowGeometry(size.width.value, size.height.value, position.x.value, position.y.value)
}

// Connects to the given config only while disconnected.
private fun autoConnect(config: VLESSConfig, connector: VpnViewModel) {
    // Checked at the moment the config becomes available. If the user or a deep link already
    // started a connection, auto-connect does nothing.
    if (VpnConnectionManager.connectionState.value != ConnectionState.DISCONNECTED) return
    AppLogger.info("Main", "Auto-connecting to: ${config.displayName}")
    connector.connect(config)
}

/** Suspends until the active config is non-null and returns it. */
private suspend fun awaitActiveConfig(connector: VpnViewModel): VLESSConfig =
    connector.activeConfig.filterNotNull().first()

/** Debounce-tracks the window geometry and persists it once movement settles. */
private suspend fun trackWindowGeometry(windowState: WindowState, preferences: PreferencesManager) {
    // collectLatest cancels a pending save each time the geometry changes. A drag that moves the
    // window every 16 ms is saved once, 400 ms after it stops. Maximized or fullscreen states are
    // dropped by filterNotNull, so the last floating geometry is kept.
    snapshotFlow { windowState.currentGeometry() }
        .filterNotNull()
        .collectLatest {
            delay(400L)
            preferences.saveWindowGeometry(it)
        }
}

/** While visible, keeps the window alive; on Windows, a window hidden for five
 *  minutes is released so its GPU surface is freed. */
private suspend fun releaseHiddenWindow(visibleState: MutableState<Boolean>, windowAlive: MutableState<Boolean>) {
    // Becoming visible also brings back a released window, because windowAlive set to true
    // recomposes the Window.
    if (visibleState.value) {
        windowAlive.value = true
        return
    }
    // On other systems a hidden window stays composed for as long as the app runs. An already
    // released window starts no new timer.
    if (OsDetector.isWindows && windowAlive.value) {
        // Five minutes; if the caller cancels this call on a visibility change, the release is
        // skipped.
        delay(RenderDiagnostics.HIDDEN_WINDOW_RELEASE_MS)
        AppLogger.info("Render", "Releasing the hidden window and its GPU surface")
        windowAlive.value = false
    }
}

/** Mirrors [shouldRender] into [VisibilityState]. `snapshotFlow` emits only when
 *  the value changes. */
private suspend fun trackRenderVisibility(windowState: WindowState, visibleState: MutableState<Boolean>) {
    // Both the minimized flag and the visible state are read inside the snapshot block, so a
    // change to either one re-evaluates the result.
    snapshotFlow { windowState.shouldRender(visible = visibleState.value) }
        .collect { render -> VisibilityState.set(render) }
}

/**
 * Whether the window content should render: visible (not hidden to tray via the
 * visible state) and not minimized.
 */
private fun WindowState.shouldRender(visible: Boolean): Boolean {
    // For example, a visible but minimized window gives false, and a window hidden to the tray
    // gives false even if not minimized.
    val renderable = visible && !isMinimized
    return renderable
}
