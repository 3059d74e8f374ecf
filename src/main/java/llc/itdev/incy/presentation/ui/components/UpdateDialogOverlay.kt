/*
 * Shows a full-screen modal prompt announcing that a given version is available, with a pulsing
 * icon, a version badge, a description and two actions. The outer Box catches every click that
 * lands outside the card and sends it to onLater, so tapping the backdrop counts the same as
 * choosing later. The card consumes its own clicks with an empty handler, so taps inside it never
 * reach the backdrop. The composable holds no visibility state, so the caller's onUpdate and
 * onLater handlers decide when the overlay leaves composition.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.theme.LocalColors as localColors

/**
 * PrimaryColor is the accent for the card border, glow, icon tint, version badge and main button.
 * SecondaryColor appears only as the second stop of the icon's gradient.
 */
private val PrimaryColor = Color(0xFFB8D94A)
private val SecondaryColor = Color(0xFF2ECC71)

/**
 * The version string is shown verbatim twice, with a "v" prefix in the badge and plain in the
 * description, and is not validated here. An empty string gives a badge reading just "v".
 */
@Composable
fun UpdateDialogOverlay(
    version: String,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    // Card background and text colors come from the theme's composition local, while the accent
    // colors above stay fixed whatever the theme.
    val colors = localColors.current
    // The transition keeps running for as long as the overlay stays in composition. The label only
    // names it for tooling.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // glowScale goes from 1 to 1.08 over 1500 ms and then back, because of Reverse, so one full
    // pulse takes 3000 ms. On the 64 dp icon the peak is about 69 dp. Scaling only affects
    // drawing, so the layout and the spacing below the icon never shift.
    val glowScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseScale"
    )

    // Clicks on the backdrop are handled with indication null, so no ripple shows. Each clickable
    // remembers its own MutableInteractionSource so it survives recomposition.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onLater() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Page blur overlay
        Box(
            modifier = Modifier
                .matchParentSize()
                .blur(8.dp)
                .background(Color.Black.copy(alpha = 0.6f))
        )

        // Dialog card
        Box(
            modifier = Modifier
                .width(360.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .background(colors.card, RoundedCornerShape(16.dp))
                .border(1.dp, PrimaryColor.copy(alpha = 0.2f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Floating glow
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .align(Alignment.TopCenter)
                    .offset(y = (-20).dp)
                    .blur(60.dp)
                    .background(PrimaryColor.copy(alpha = 0.15f), CircleShape)
            )

            // The 24 dp padding inside the 360 dp card leaves 312 dp of content width, and the
            // full-width buttons below take all of it.
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Icon
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .scale(glowScale)
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(PrimaryColor.copy(alpha = 0.2f), SecondaryColor.copy(alpha = 0.15f))
                            ),
                            shape = CircleShape
                        )
                        .border(1.5.dp, PrimaryColor.copy(alpha = 0.4f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon has a null contentDescription, so screen readers skip it as
                    // decorative. The title's heading semantics give the dialog its accessible
                    // meaning.
                    Icon(
                        imageVector = Icons.Default.RocketLaunch,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = PrimaryColor
                    )
                }

                // The spacers in order (16, 8, 12, 24 and 8 dp) set the vertical rhythm. The
                // largest gap sits between the description and the buttons.
                Spacer(Modifier.height(16.dp))

                // Title
                Text(
                    text = "Доступно обновление",
                    color = colors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.semantics { heading() },
                )

                Spacer(Modifier.height(8.dp))

                // Version badge
                Box(
                    modifier = Modifier
                        .background(PrimaryColor.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // For example, a version of "2.1.0" is shown here as "v2.1.0".
                    Text(
                        text = "v$version",
                        color = PrimaryColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Spacer(Modifier.height(12.dp))

                // Description
                Text(
                    text = "Версия $version уже доступна.\nРекомендуем обновить для стабильной работы.",
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )

                // The update button calls onUpdate directly and does nothing else here, such as
                // closing the overlay or starting a download.
                Spacer(Modifier.height(24.dp))

                // Buttons
                Button(
                    onClick = onUpdate,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .pointerHoverIcon(PointerIcon.Hand),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PrimaryColor,
                        contentColor = Color.Black,
                    ),
                ) {
                    // Black content color keeps the label readable on the PrimaryColor container.
                    Text("Скачать", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }

                Spacer(Modifier.height(8.dp))

                // This button calls the same onLater as a backdrop tap, so the caller cannot tell
                // the two dismissal paths apart.
                TextButton(
                    onClick = onLater,
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerHoverIcon(PointerIcon.Hand),
                ) {
                    // textTertiary gives this action lower emphasis than the main button.
                    Text("Позже", color = colors.textTertiary, fontSize = 14.sp)
                }
            }
        }
    }
}
