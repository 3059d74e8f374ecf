/*
 * Lays out the application's main window as a sidebar, a one-pixel divider and a content area,
 * with update, provider-message and authentication overlays stacked above them. MainWindow owns
 * two pieces of navigation state, the selected tab and whether the add panel is showing, and every
 * screen callback changes only those two values. A recognized server link or the paste action on
 * the home screen passes data to the server-import view model. Sidebar reads the current tab and
 * the collapsed flag, then reports clicks back through callbacks. Sidebar is built from
 * CollapseToggle and SidebarItem, which track hover through their own interaction sources.
 */
package llc.itdev.incy.app.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

import kotlinx.coroutines.launch

import llc.itdev.incy.app.model.LocalStrings
import llc.itdev.incy.latency.ConfigViewModel
import llc.itdev.incy.latency.ProfileViewModel
import llc.itdev.incy.latency.ServerImportViewModel
import llc.itdev.incy.latency.SettingsViewModel
import llc.itdev.incy.latency.ThemeViewModel
import llc.itdev.incy.latency.TrafficViewModel
import llc.itdev.incy.latency.VpnViewModel
import llc.itdev.incy.presentation.ui.components.Notifier
import llc.itdev.incy.presentation.ui.components.OpenConnectChallengeDialog
import llc.itdev.incy.presentation.ui.components.ProviderMessageOverlay
import llc.itdev.incy.presentation.ui.components.UpdateDialogOverlay
import llc.itdev.incy.service.AppUpdateChecker
import llc.itdev.incy.theme.IncyDimens
import llc.itdev.incy.theme.ThemeLocals.LocalDimens
import llc.itdev.incy.theme.LocalNarrowWindow
import llc.itdev.incy.theme.Motion
import llc.itdev.incy.theme.LocalColors as localColors
import llc.itdev.incy.theme.motionSpatial
import llc.itdev.incy.theme.reduceMotionLocal
import llc.itdev.incy.ui.settings.AddContentScreen
import llc.itdev.incy.presentation.ui.settings.Content
import llc.itdev.incy.presentation.ui.settings.homeScreen
import llc.itdev.incy.presentation.ui.settings.showServers

/**
 * Main application window: sidebar navigation, the content area and the
 * update, provider-message and authentication overlays.
 *
 * A window narrower than the dimens breakpoint is reported to content screens
 * through [LocalNarrowWindow].
 */
@Composable
fun MainWindow(
    vpn: VpnViewModel,
    config: ConfigViewModel,
    settings: SettingsViewModel,
    theme: ThemeViewModel,
    serverImport: ServerImportViewModel,
    traffic: TrafficViewModel,
    profile: ProfileViewModel,
    initialAddVisible: Boolean = false
) {
    val colors = localColors.current
    val strings = LocalStrings.current

    // The tab survives recomposition but not removal of MainWindow from composition, and the app
    // always starts on HOME.
    var currentTab by remember { mutableStateOf(NavTab.HOME) }
    // remember reads initialAddVisible only once, so a later change to that argument does not
    // reopen the add panel.
    var showAdd by remember { mutableStateOf(initialAddVisible) }

    // Observe deep link recognitions
    val linkRecognizedFlow = serverImport.linkRecognizedFlow.collectAsState()
    val linkRecognized by linkRecognizedFlow
    val coroutineScope = rememberCoroutineScope()

    // Switch to Add panel when a server link is recognized
    LaunchedEffect(linkRecognized) {
        // The effect is keyed on the flag, so it restarts whenever the flag changes. Clearing it
        // right after opening the panel returns it to false, so the next recognized link is a
        // change again and reopens the panel; if it stayed true, a second link would not restart
        // the effect.
        if (linkRecognized) {
            showAdd = true
            serverImport.clearLinkRecognized()
        }
    }

    // Check for updates on startup
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time MainWindow enters composition, not on every
        // recomposition.
        AppUpdateChecker.checkForUpdates()
    }

    // While this is non-null, the update dialog is drawn after the Row inside BoxWithConstraints,
    // so it stacks above the sidebar and content. The provider overlay and the authentication
    // dialog are drawn after it and stack higher still; all three sit outside the
    // LocalNarrowWindow provider.
    val updateInfo by AppUpdateChecker.updateFlow.collectAsState()

    // The window counts as narrow below the default dimens breakpoint.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // This breakpoint comes from a freshly built default IncyDimens, not from LocalDimens, and
        // only content inside the provider below sees the result.
        val narrow = maxWidth < IncyDimens().pane.compactBreakpoint
        CompositionLocalProvider(LocalNarrowWindow provides narrow) {

            Row(
                modifier = Modifier.fillMaxSize().background(colors.backgroundBrush),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Sidebar collapsed state: user choice, ALWAYS collapsed when narrow.
                val userCollapsed by settings.sidebarCollapsedFlow.collectAsState()
                // This flag comes from the LocalDimens breakpoint and controls the sidebar only,
                // while the flag above is what content screens receive.
                val narrowLayout = this@BoxWithConstraints.maxWidth < LocalDimens.current.pane.compactBreakpoint
                // For example, with userCollapsed false and a window below the breakpoint, the
                // sidebar is still collapsed, but the saved user choice is not changed.
                val sidebarCollapsed = userCollapsed || narrowLayout

                // Selecting any tab also closes the add panel, so that panel never stays on top of
                // a newly chosen tab. The toggle writes the inverse of the effective state, which
                // equals the user's choice whenever the toggle is visible, because the toggle is
                // hidden when the layout is narrow.
                Sidebar(
                    currentTab = currentTab,
                    onTabSelected = { tab ->
                        showAdd = false
                        currentTab = tab
                    },
                    collapsed = sidebarCollapsed,
                    onToggle = { settings.setSidebarCollapsed(!sidebarCollapsed) },
                    showCollapseToggle = !narrowLayout // auto-collapsed when narrow; toggle hidden
                )

                // Divider
                Box(
                    modifier = Modifier.fillMaxHeight().width(1.dp).background(colors.border)
                )

                // Content area — crossfades between the add panel and the tabs.
                val contentKey = if (showAdd) "add" else currentTab.name
                // Reduce motion ON → snap() (no crossfade animation).
                val tabTransitionSpec: DurationBasedAnimationSpec<Float> = if (reduceMotionLocal.current) {
                    // snap() jumps to the new content immediately, while the tween below fades
                    // over 180 ms.
                    snap()
                } else {
                    tween(180, easing = Motion.emphasizedEasing)
                }
                // The key is "add" while the add panel shows and otherwise the tab's enum name.
                // The when below matches those names as literal strings and has no else branch, so
                // a renamed or added NavTab constant would render an empty content area rather
                // than fail to compile.
                Crossfade(
                    targetState = contentKey,
                    modifier = Modifier.fillMaxSize(),
                    animationSpec = tabTransitionSpec
                ) { key ->
                    when (key) {
                        "add" -> {
                            // Going back always lands on SERVERS, whichever tab was selected when
                            // the panel was opened.
                            AddContentScreen(
                                viewModel = serverImport,
                                onBack = { showAdd = false; currentTab = NavTab.SERVERS }
                            )
                        }
                        "SETTINGS" -> {
                            Content(
                                viewModel = settings,
                                theme = theme,
                                traffic = traffic,
                                profileViewModel = profile
                            )
                        }
                        "SERVERS" -> {
                            // Opening the add panel leaves currentTab as it is, but the add
                            // panel's own back action still sets SERVERS.
                            showServers(
                                config = config,
                                viewModel = vpn,
                                settings = settings,
                                onOpenAdd = { showAdd = true }
                            )
                        }
                        "HOME" -> {
                            // Both callbacks change only the navigation state. onOpenSettings also
                            // closes the add panel, in the same way that selecting a tab in the
                            // sidebar does.
                            homeScreen(
                                vm = vpn,
                                settings = settings,
                                config = config,
                                onOpenServers = { currentTab = NavTab.SERVERS },
                                onOpenSettings = { showAdd = false; currentTab = NavTab.SETTINGS },
                                onPasteClick = {
                                    try {
                                        // Reading the system clipboard can throw, for example when
                                        // the content has no string flavor or the clipboard is
                                        // unavailable. The catch below turns any such exception
                                        // into the clipboardError notice.
                                        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                                        // as? String gives null for content that is not a String,
                                        // and that null then takes the clipboardEmpty path in the
                                        // same way as blank text does.
                                        val data = clipboard.getData(DataFlavor.stringFlavor) as? String
                                        if (!data.isNullOrBlank()) {
                                            // The job runs in the composition's coroutine scope,
                                            // so leaving composition cancels it. The try/catch
                                            // around this launch does not cover exceptions thrown
                                            // later inside the coroutine.
                                            coroutineScope.launch {
                                                ResultHandlerJob(serverImport, data, strings)()
                                            }
                                        } else {
                                            Notifier.notify(strings.clipboardEmpty())
                                        }
                                    } catch (_: Exception) {
                                        Notifier.notify(strings.clipboardError())
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }

        // Update dialog if an update is available
        updateInfo?.let { info ->
            UpdateDialogOverlay(
                version = info.version,
                onUpdate = { AppUpdateChecker.openDownloadPage() },
                onLater = { AppUpdateChecker.acknowledgeUpdate() }
            )
        }

        // Provider message overlay
        ProviderMessageOverlay()

        // Dialog for a pending interactive authentication request.
        vpn.pendingRequestState.collectAsState().value?.let { req ->
            OpenConnectChallengeDialog(
                message = req.message,
                fields = req.fields,
                onSubmit = { values -> vpn.completePendingRequest(values) },
                onCancel = { vpn.cancelPendingRequest() }
            )
        }
    }
}

/**
 * Draws the navigation rail. Its width and the visibility of its title, subtitle and toggle all
 * follow the collapsed flag.
 */
@Composable
private fun Sidebar(
    currentTab: NavTab,
    onTabSelected: (NavTab) -> Unit,
    collapsed: Boolean,
    onToggle: () -> Unit,
    showCollapseToggle: Boolean = true
) {
    val colors = localColors.current
    val strings = LocalStrings.current
    // The sidebar's width animates between expanded and collapsed.
    val animatedWidth by animateDpAsState(
        targetValue = if (collapsed) 64.dp else 200.dp,
        animationSpec = motionSpatial(),
        label = "railWidth"
    )
    // The border is drawn at the Column's full outer width, before padding is applied. That gives
    // a one-pixel line on the right edge, next to the 1 dp divider that MainWindow places after
    // the sidebar. SpaceBetween pushes the subtitle to the bottom of the rail.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(animatedWidth)
            .background(colors.surface)
            .drawBehind {
                // Right border
                drawLine(
                    color = colors.border,
                    start = Offset(size.width, 0f),
                    end = Offset(size.width, size.height),
                    strokeWidth = 1f
                )
            }
            .padding(horizontal = 10.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Logo / brand row with optional toggle
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (collapsed) 5.dp else 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With the rail collapsed, 64 dp minus 2 × 10 dp of outer padding leaves 44 dp.
                // The row's 5 dp side padding then leaves 34 dp, exactly the width of this logo
                // box.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.accentGradient),
                    contentAlignment = Alignment.Center
                ) {
                    // The letter colour is fixed and does not follow the theme, because it is
                    // drawn over the accent gradient.
                    Text(
                        text = "IN",
                        color = Color(0xFF0A0A0A),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                // The spacer's weight pushes the toggle to the far right of the expanded row. With
                // the rail collapsed there is no room for the title or toggle, so the toggle moves
                // to its own row below.
                if (!collapsed) {
                    Text(
                        text = strings.title(),
                        color = colors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1
                    )
                    Spacer(Modifier.weight(1f))
                    if (showCollapseToggle) {
                        CollapseToggle(collapsed = collapsed, onToggle = onToggle)
                    }
                }
            }

            // When collapsed, show toggle below logo instead
            if (collapsed) {
                if (showCollapseToggle) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        CollapseToggle(collapsed = true, onToggle = onToggle)
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // Tabs
            NavTab.entries.forEach { tab ->
                val title = when (tab) {
                    NavTab.HOME -> strings.homeLabel()
                    NavTab.SERVERS -> strings.serversLabel()
                    NavTab.SETTINGS -> strings.settingsLabel()
                }
                SidebarItem(
                    label = title,
                    icon = tab.icon,
                    selected = currentTab == tab,
                    compact = collapsed,
                    onClick = { onTabSelected(tab) }
                )
            }
        }

        if (!collapsed) {
            Text(
                text = strings.subtitle(),
                modifier = Modifier.padding(horizontal = 12.dp),
                color = colors.textTertiary,
                fontSize = 11.sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Shows a chevron that points in the direction the rail would move, with an accessibility label
 * that names that action.
 */
@Composable
private fun CollapseToggle(collapsed: Boolean, onToggle: () -> Unit) {
    val colors = localColors.current
    val strings = LocalStrings.current
    // The source is remembered, so hover interactions collected across recompositions are not
    // lost. hoverable feeds that source, and collectIsHoveredAsState turns it into the isHovered
    // flag.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val icon = if (collapsed) Icons.Default.ChevronRight else Icons.Default.ChevronLeft
    val label = if (collapsed) strings.expandLabel() else strings.collapseLabel()

    // Clipping comes before background and clickable, so both the hover tint and the click
    // indication stay inside the rounded 28 dp square.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (isHovered) Color.White.copy(alpha = 0.06f) else Color.Transparent)
            .hoverable(interactionSource = interactionSource)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable { onToggle() },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(18.dp),
            tint = if (isHovered) colors.textSecondary else colors.textTertiary
        )
    }
}
/**
 * Shows one tab entry, with the icon alone when compact and the icon plus label otherwise.
 */
@Composable
private fun SidebarItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    compact: Boolean = false,
    onClick: () -> Unit
) {
    val colors = localColors.current
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Selection alone decides the foreground colour; hover changes only the background.
    val fg = if (selected) colors.accent else colors.textSecondary

    // Because padding is the last modifier, the padded area is inside the clickable and clipped
    // region. With compact set, horizontal padding is zero, so the 20 dp icon is centred in the 44
    // dp content width of the collapsed rail.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    // When the item is both selected and hovered, the selected tint wins.
                    selected -> colors.accent.copy(alpha = 0.12f)
                    isHovered -> Color.White.copy(alpha = 0.04f)
                    else -> Color.Transparent
                }
            )
            .hoverable(interactionSource = interactionSource)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable { onClick() }
            .semantics(mergeDescendants = true) {
                // Descendants are merged and the row carries the label, so the icon's
                // contentDescription is null and the compact, icon-only item is still announced by
                // its label, as a tab with its selected state.
                contentDescription = label
                role = Role.Tab
                this.selected = selected
            }
            .padding(horizontal = if (compact) 0.dp else 14.dp, vertical = 11.dp),
        horizontalArrangement = if (compact) Arrangement.Center else Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = fg
        )
        if (!compact) {
            Text(
                text = label,
                color = fg,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1
            )
        }
    }
}
