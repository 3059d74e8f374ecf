/*
 * Holds ready-made composable lambdas for icon slots and list spacing. Each one is built once when
 * the object is first loaded, so every read returns the same instance. The icon entries draw a
 * Material default icon at a fixed size with a null content description, so they add no spoken
 * label. The spacer entries take a LazyItemScope receiver, which lets them be passed straight in
 * as lazy list item content. None takes parameters, and icon tint comes from the content color of
 * the caller's composition.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stable composable lambda holders for HomeScreen.
 */
internal object HomeScreenComposables {
    /**
     * The 18dp size is shared by the settings, copy, QR, speed and description icons, while the
     * up-arrow, schedule and down-arrow icons use 12dp.
     */
    val settingsIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Settings,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    val copyIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    val qrIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Adds a 12dp vertical gap as its own lazy list item, and its body never uses the
     * LazyItemScope receiver.
     */
    val spacer12Lambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    /**
     * Works like spacer12Lambda but leaves a 20dp gap.
     */
    val spacer20Lambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    /**
     * This is one of three 12dp icons, along with scheduleIconLambda and arrowDownIconLambda.
     */
    val arrowUpIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowUpward,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }

    val scheduleIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Schedule,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }

    val arrowDownIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowDownward,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }

    val speedIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Speed,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    val descriptionIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Description,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Draws the same icon at the same size as copyIconLambda, but it is a separate lambda
     * instance, so the two are not equal by reference.
     */
    val copyIcon2Lambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Likewise a separate instance that draws the same as qrIconLambda.
     */
    val qrIcon2Lambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Empty composable content block.
     */
    val emptyContentLambda: @Composable () -> Unit = {}
}
