/*
 * Shows a modal dialog with a QR code built from a data string, plus actions to copy that string
 * or save the code as a PNG. ShareQrDialog renders the QR code once per distinct data value and
 * passes both actions to the shared ShareDialogActionButton. Copying goes through copyAndNotify,
 * which also closes the dialog. Saving goes through saveQrCode, which leaves the dialog open and
 * reports the outcome through Notifier.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import llc.itdev.incy.app.model.LocalStrings
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.theme.LocalColors
import llc.itdev.incy.theme.ThemeLocals

/**
 * The caller owns visibility: the dialog stays on screen until onDismiss removes it, and onDismiss
 * fires on an outside or back dismissal, on the close box, and after a copy.
 */
@Composable
fun ShareQrDialog(
    title: String,
    data: String,
    onDismiss: () -> Unit,
) {
    val colors = LocalColors.current
    val dimens = ThemeLocals.LocalDimens.current
    val strings = LocalStrings.current

    // Keyed on data, so the QR code is generated again only when the data string changes, not on
    // every recomposition. A null from qrImage or a failed conversion both leave bitmap null.
    val bitmap = remember(data) {
        // The 512 size is only for the on-screen preview. Saving builds its own image separately.
        LinkBuilder.qrImage(data, 512)?.let { image ->
            // A failed conversion falls back to the error text below
            try {
                image.toComposeImageBitmap()
            } catch (e: Exception) {
                null
            }
        }
    }

    // Rounded corners are clipped before the background and border, so both follow the same
    // rounded shape.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(min = 320.dp, max = 420.dp)
                .clip(RoundedCornerShape(dimens.radius.large))
                .background(colors.card)
                .border(1.dp, colors.border, RoundedCornerShape(dimens.radius.large))
                .padding(dimens.spacing.large),
            verticalArrangement = Arrangement.spacedBy(dimens.spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                title,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = colors.textPrimary,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { heading() },
            )
            Text(
                strings.qrImportHint(),
                fontSize = 12.sp,
                color = colors.textSecondary,
                modifier = Modifier.fillMaxWidth(),
            )

            // The white backing keeps a light quiet zone around the code whatever the theme's card
            // colour is. The 264dp image sits inside this 280dp box, which has theme padding.
            Box(
                modifier = Modifier
                    .size(280.dp)
                    .clip(RoundedCornerShape(dimens.radius.medium))
                    .background(Color.White)
                    .border(1.dp, colors.border, RoundedCornerShape(dimens.radius.medium))
                    .padding(dimens.spacing.small),
                contentAlignment = Alignment.Center,
            ) {
                // When bitmap is null, the box shows the save-error string in its place, so the
                // dialog keeps its size.
                if (bitmap != null) {
                    Image(
                        painter = BitmapPainter(bitmap),
                        contentDescription = null,
                        modifier = Modifier.size(264.dp),
                    )
                } else {
                    Text(
                        strings.qrSaveError(),
                        color = colors.error,
                        fontSize = 12.sp,
                    )
                }
            }

            // The raw data is capped at two lines with an ellipsis, so long payloads cannot
            // stretch the dialog. Copy still uses the full string.
            Text(
                data,
                fontSize = 10.sp,
                color = colors.textTertiary,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            // Each button has weight 1f, so the two split the row width equally whatever their
            // label lengths.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimens.spacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                // Copying ends by calling onDismiss, so the dialog closes after the clipboard
                // write and the success notice.
                ShareDialogActionButton(
                    icon = Icons.Default.ContentCopy,
                    label = strings.copyLabel(),
                    onClick = { copyAndNotify(data, strings, onDismiss) },
                    modifier = Modifier.weight(1f),
                )
                // Saving does not dismiss, so the user can save again or copy afterwards.
                ShareDialogActionButton(
                    icon = Icons.Default.Save,
                    label = strings.saveAsPng(),
                    onClick = { saveQrCode(title, strings, data) },
                    modifier = Modifier.weight(1f),
                )
            }

            // This 4dp gap is added on top of the column's spacedBy spacing, which sets the close
            // box slightly apart from the actions.
            Spacer(Modifier.height(4.dp))

            // clickable comes after clip and before padding, so the ripple follows the rounded
            // shape and the whole padded area responds to clicks.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(dimens.radius.small))
                    .background(colors.surface.copy(alpha = 0.6f))
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable(onClick = onDismiss)
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    strings.closeLabel(),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    color = colors.textSecondary,
                )
            }
        }
    }
}

/**
 * Draws an accent-tinted pill with an icon and a one-line label. The caller's modifier comes
 * first, so weights and sizes set outside apply before the shape and click handling.
 */
@Composable
private fun ShareDialogActionButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalColors.current
    val dimens = ThemeLocals.LocalDimens.current
    // The background uses 12% accent alpha and the border 22%, so the border stays a little more
    // visible than the fill.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(dimens.radius.small))
            .background(colors.adaptedAccent.copy(alpha = 0.12f))
            .border(1.dp, colors.adaptedAccent.copy(alpha = 0.22f), RoundedCornerShape(dimens.radius.small))
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onClick)
            .padding(horizontal = dimens.spacing.medium, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.adaptedAccent)
        Text(
            label,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = colors.adaptedAccent,
            maxLines = 1,
        )
    }
}

/**
 * The text is handed to LinkBuilder.copyToClipboard, then the success notice is shown, and onDone
 * runs last.
 */
private fun copyAndNotify(text: String, strings: Strings, onDone: () -> Unit) {
    LinkBuilder.copyToClipboard(text)
    Notifier.showSuccess(strings.copiedNotice())
    onDone()
}

/**
 * Saving is independent of the preview bitmap, so it can still succeed even when the on-screen
 * image failed.
 */
private fun saveQrCode(title: String, strings: Strings, data: String) {
    // A blank title falls back to the name "incy-qr" for the suggested file. A null result ends
    // the save quietly, with no notice.
    val file = LinkBuilder.chooseSaveFile(title.ifBlank { "incy-qr" }, strings.saveQrCode())
        ?: return
    // A fresh 1024-pixel image gives a sharper PNG than the 512 preview.
    val image = LinkBuilder.qrImage(data, size = 1024)
    // A null image or a false result from writePng both lead to the same error notice.
    if (image != null && LinkBuilder.writePng(image, file)) {
        // The chosen file's absolute path is formatted into the localized savedToPath pattern.
        Notifier.showSuccess(String.format(strings.savedToPath(), file.absolutePath))
    } else {
        Notifier.showError(strings.qrSaveError())
    }
}
