/*
 * Draws the banner of the first subscription whose premium config is active, whose banner is
 * enabled with non-blank text, and which is not dismissed. The subscriptions come from the
 * repository's flow. Dismissed ids live only in remembered state, so they reset when the overlay
 * leaves composition. Closing one banner lets the next qualifying subscription's banner appear.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.app.model.LocalStrings
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.theme.HexColors
import llc.itdev.incy.theme.LocalColors
import org.koin.java.KoinJavaComponent
import java.awt.Desktop
import java.net.URI

/**
 * The banner of an active premium provider subscription (text, optional button with a link),
 * shown at the top of the window until dismissed for this session.
 */
@Composable
fun ProviderMessageOverlay() {
    val colors = LocalColors.current
    // The repository is looked up through Koin once and kept across recompositions.
    val repository = remember { KoinJavaComponent.get<SubscriptionRepository>(SubscriptionRepository::class.java) }
    // Starts empty, so nothing is drawn until the flow's first emission.
    val subscriptions by repository.subscriptionsFlow().collectAsState(emptyList())
    // Each close stores a new set (old set plus id) rather than mutating it, which is what makes
    // the state change trigger recomposition.
    var dismissed by remember { mutableStateOf(emptySet<String>()) }
    // The return leaves the composable drawing nothing when no subscription qualifies.
    val sub = subscriptions.firstOrNull { s ->
        val cfg = s.premiumConfig
        cfg != null && cfg.isPremiumActive && cfg.settings.bannerEnabled &&
            !cfg.settings.bannerText.isNullOrBlank() && s.id !in dismissed
    } ?: return
    // The filter above admits only subscriptions with a non-null premiumConfig, and the same holds
    // for bannerText further down.
    val banner = sub.premiumConfig!!.settings
    // The box fills the window so that TopCenter pins the card to the top middle with 16dp margin.
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopCenter) {
        // The card is at most 520dp wide. Its background is bannerBgColor when parseHexColor
        // returns a color, otherwise the theme's card color.
        Column(
            Modifier.widthIn(max = 520.dp)
                .incySurface(RoundedCornerShape(12.dp), HexColors.parseHexColor(banner.bannerBgColor) ?: colors.card)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                banner.bannerText!!,
                color = HexColors.parseHexColor(banner.bannerTextColor) ?: colors.textPrimary,
                fontSize = 14.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The link button appears only when both the URL and the button text are
                // non-blank.
                val url = banner.bannerButtonUrl
                if (!url.isNullOrBlank() && !banner.bannerButtonText.isNullOrBlank()) {
                    // runCatching absorbs any failure from building the URI or opening the
                    // browser, so a bad link makes the click do nothing.
                    TextButton(onClick = { runCatching { Desktop.getDesktop().browse(URI(url)) } }) {
                        Text(banner.bannerButtonText!!, color = HexColors.parseHexColor(banner.bannerButtonTextColor) ?: colors.accent)
                    }
                }
                // Hides only this subscription's banner.
                TextButton(onClick = { dismissed = dismissed + sub.id }) {
                    Text(LocalStrings.current.closeLabel(), color = colors.textSecondary)
                }
            }
        }
    }
}
