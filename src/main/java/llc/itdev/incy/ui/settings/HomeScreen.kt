package llc.itdev.incy.presentation.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import llc.itdev.incy.app.model.LocalStrings
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.latency.ConfigViewModel
import llc.itdev.incy.latency.SettingsViewModel
import llc.itdev.incy.latency.VpnViewModel
import llc.itdev.incy.presentation.ui.components.FlagRichText
import llc.itdev.incy.presentation.ui.components.incySurface
import llc.itdev.incy.service.VpnConnectionManager
import llc.itdev.incy.theme.LocalColors
import llc.itdev.incy.ui.settings.HomeScreenComposables
import llc.itdev.incy.util.DurationFormat
import llc.itdev.incy.util.FileSizeFormatter
import org.koin.java.KoinJavaComponent

/**
 * Home: connection status and timer, the connect button for the selected server, live traffic,
 * the active routing profile, and the paste / servers / settings actions.
 */
@Composable
fun homeScreen(
    vm: VpnViewModel,
    settings: SettingsViewModel,
    config: ConfigViewModel,
    onOpenServers: () -> Unit,
    onOpenSettings: () -> Unit,
    onPasteClick: () -> Unit,
) {
    // The palette and texts come from composition locals, so a theme or language change recomposes
    // the screen.
    val colors = LocalColors.current
    val strings = LocalStrings.current
    // Each VpnConnectionManager flow is collected here, so a change in state, error, session,
    // traffic or start time recomposes the screen.
    val state by VpnConnectionManager.connectionState.collectAsState()
    val error by VpnConnectionManager.errorMessage.collectAsState()
    val session by VpnConnectionManager.config.collectAsState()
    val traffic by VpnConnectionManager.trafficStats.collectAsState()
    val since by VpnConnectionManager.connectedSince.collectAsState()
    // The selected config is null until the view model's flow first emits.
    val selected by vm.activeConfig.collectAsState(null)
    // The Koin lookup is remembered, so it happens once per entry into composition and not on
    // every recomposition.
    val routing = remember { KoinJavaComponent.get<RoutingProfileRepository>(RoutingProfileRepository::class.java) }
    // The default profile and routingOn=false are shown until the flows emit, so the profile row
    // starts as "Off".
    val profile by routing.activeProfile.collectAsState(RoutingProfile.defaultProfile())
    val routingOn by settings.preferences.routingProfilesEnabled.collectAsState(false)
    // Ticks once a second while connected.
    val elapsed by produceState("00:00", since) {
        // produceState is keyed on since, so a new start time restarts this loop. When since is
        // null, the loop writes "00:00" once and ends.
        while (true) {
            value = since?.let { DurationFormat.formatElapsedClock(it) } ?: "00:00"
            if (since == null) break
            delay(1000)
        }
    }
    // A connect attempt in progress also counts as active. The button then offers Disconnect, and
    // the session's server is shown.
    val active = state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING ||
        state == ConnectionState.RECONNECTING
    // While active, the server comes from the live session, falling back to the selection if the
    // session is null. Otherwise the selection is shown. For example, connected to A with B
    // selected shows A; after disconnecting it shows B.
    val server = (if (active) session else null) ?: selected

    // Text and icons without their own colour default to textSecondary. Buttons inside replace it
    // with their own content colour.
    CompositionLocalProvider(LocalContentColor provides colors.textSecondary) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(strings.homeLabel(), color = colors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)

            // Status and timer
            Column(
                Modifier.fillMaxWidth().incySurface().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The status line is built from the state's enum name, the session's display name
                // (null without a session) and the last error.
                Text(
                    strings.connectionStatus(state.name, session?.displayName, error),
                    color = if (state == ConnectionState.ERROR) colors.error else colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HomeScreenComposables.scheduleIconLambda()
                    Spacer(Modifier.width(6.dp))
                    Text(elapsed, color = colors.textSecondary, fontSize = 14.sp)
                }
                Spacer(Modifier.height(4.dp))
                // The button is disabled with no server to use and while a disconnect is running.
                // In ERROR it stays enabled and, not being active, uses the accent colour.
                Button(
                    onClick = { vm.toggleConnection() },
                    enabled = server != null && state != ConnectionState.DISCONNECTING,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (active) colors.error else colors.accent,
                        contentColor = colors.onAccent,
                    ),
                ) {
                    Icon(Icons.Default.PowerSettingsNew, contentDescription = strings.connectToggleHint())
                    Spacer(Modifier.width(8.dp))
                    Text(if (active) "Disconnect" else "Connect")
                }
            }

            // Selected server
            Row(
                Modifier.fillMaxWidth().incySurface().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(strings.serverLabel(), color = colors.textTertiary, fontSize = 12.sp)
                    // Without a session or a selection, the card shows a dash instead of name and
                    // address.
                    if (server != null) {
                        FlagRichText(server.displayName, fontSize = 15.sp, color = colors.textPrimary, maxLines = 1)
                        Text(server.address, color = colors.textSecondary, fontSize = 12.sp)
                    } else {
                        Text("—", color = colors.textSecondary, fontSize = 15.sp)
                    }
                }
                OutlinedButton(onClick = onOpenServers) {
                    Icon(Icons.Default.Dns, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text(strings.serversLabel())
                }
            }

            // Live traffic
            Row(
                Modifier.fillMaxWidth().incySurface().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HomeScreenComposables.speedIconLambda()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HomeScreenComposables.arrowUpIconLambda()
                    Spacer(Modifier.width(4.dp))
                    // The current speed is clamped at zero before formatting; the cumulative total
                    // in brackets is shown as received. The same layout applies to download.
                    Text(
                        FileSizeFormatter.formatSpeed(traffic.uploadBytes.coerceAtLeast(0)) + "  (" +
                            FileSizeFormatter.formatSize(traffic.totalUploadBytes) + ")",
                        color = colors.textPrimary, fontSize = 13.sp,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HomeScreenComposables.arrowDownIconLambda()
                    Spacer(Modifier.width(4.dp))
                    Text(
                        FileSizeFormatter.formatSpeed(traffic.downloadBytes.coerceAtLeast(0)) + "  (" +
                            FileSizeFormatter.formatSize(traffic.totalDownloadBytes) + ")",
                        color = colors.textPrimary, fontSize = 13.sp,
                    )
                }
            }

            // Active routing profile
            Row(
                Modifier.fillMaxWidth().incySurface().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HomeScreenComposables.descriptionIconLambda()
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(strings.routingProfile(), color = colors.textTertiary, fontSize = 12.sp)
                    // The profile name appears only while routing profiles are enabled.
                    Text(if (routingOn) profile.name else "Off", color = colors.textPrimary, fontSize = 14.sp)
                }
                OutlinedButton(onClick = onOpenSettings) {
                    HomeScreenComposables.settingsIconLambda()
                    Spacer(Modifier.width(6.dp))
                    Text(strings.settingsLabel())
                }
            }

            // Pasting is left entirely to the caller's onPasteClick.
            OutlinedButton(onClick = onPasteClick) {
                Icon(Icons.Default.ContentPaste, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text(strings.pasteLabel())
            }
        }
    }
}
