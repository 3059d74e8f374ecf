/*
 * Builds the Compose desktop screen where the user supplies import text by typing, pasting from
 * the clipboard, reading a text file or decoding a code in an image, and then asks
 * ServerImportViewModel to import it. The screen reads input, detected kind, busy flag, last
 * result and subscription name from the view model's flows, and changes them only through calls
 * such as updateInput, setName, importInput, reportError and clearResult. Three flags are derived
 * in a chain: hasText, then hasFormat, then canSubmit. Together they drive the error border, the
 * status hint, the kind badge, the submit button and the key handler. A successful result leads
 * back after a one-second pause. The SSTP and OpenConnect buttons open ManualEngineDialog, whose
 * config goes straight to addConfig.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.delay
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.app.model.LocalStrings
import llc.itdev.incy.app.model.Strings
import llc.itdev.incy.theme.LocalColors
import llc.itdev.incy.theme.ThemeLocals.LocalDimens
import llc.itdev.incy.theme.ThemeColors as ThemeColors2
import llc.itdev.incy.presentation.ui.components.ManualEngineDialog
import llc.itdev.incy.presentation.ui.components.incySurface
import llc.itdev.incy.latency.ContentKind
import llc.itdev.incy.latency.ServerImportViewModel

/**
 * Has no state of its own beyond remembered UI state. Every durable value lives in the view model,
 * so the screen can be recomposed at any time without losing input.
 */
@Composable
fun AddContentScreen(viewModel: ServerImportViewModel, onBack: () -> Unit) {
    val colors = LocalColors.current
    val strings = LocalStrings.current
    val dimens = LocalDimens.current
    // Each flow is collected as Compose state, so a new value from the view model recomposes the
    // whole screen body.
    val input by viewModel.inputFlow.collectAsState()
    val format by viewModel.formatFlow.collectAsState()
    val busy by viewModel.busyFlow.collectAsState()
    val result by viewModel.resultFlow.collectAsState()
    val subName by viewModel.nameFlow.collectAsState()

    // Keeps a TextFieldValue locally because the flow holds only the String, while the field also
    // needs its cursor and selection. The initial cursor is placed after the last character.
    val fieldValue = remember {
        mutableStateOf(TextFieldValue(input, TextRange(input.length)))
    }

    // Reads the flow's current value instead of the collected `input`. Changes the view model
    // makes itself, such as clear, paste, file or QR, then replace the field, with the cursor
    // moved to the end. Example: the field shows "abc" with the cursor at 1, and the clear button
    // runs updateInput(""). On the next pass the texts differ, so the field becomes "" with the
    // cursor at 0. Typing leaves the texts equal, so the user's selection is kept.
    val latestInput = viewModel.inputFlow.value
    if (fieldValue.value.text != latestInput) {
        fieldValue.value = TextFieldValue(latestInput, TextRange(latestInput.length))
    }

    // Protocol picked for manual setup; non-null while its dialog is open.
    val manualEngine = remember { mutableStateOf<ProxyProtocol?>(null) }

    // Kind of content found on the clipboard when the screen opened; drives the paste suggestion.
    val pastedKind = remember { mutableStateOf<ContentKind?>(null) }

    // A single requester is shared by the field, the clear button and the paste, file and QR
    // actions, so each of them returns keyboard focus to the main field.
    val requester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // The three flags build on each other. Blank input is never treated as a recognised format,
    // and busy blocks submission even when the format is recognised.
    val hasText = input.isNotBlank()
    val hasFormat = hasText && format != ContentKind.UNKNOWN
    val canSubmit = hasFormat && !busy
    // Recomputed only when the input text changes. A null from labelFor hides the badge even if a
    // format was detected.
    val kindBadge = remember(input) { ContentKind.labelFor(input) }
    val kindTint = kindColor(format, colors)

    // Focus the field and check the clipboard once when the screen opens;
    // blank or unreadable clipboards are silently ignored.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once, after the first composition, so focus is requested only
        // when the screen opens, not on every recomposition.
        requester.requestFocus()
        // The clipboard is probed only when the field starts empty and OsDetector.isMac is false.
        // Otherwise pastedKind stays null and no suggestion row appears.
        if (viewModel.inputFlow.value.isBlank() && !OsDetector.isMac) {
            // An UNKNOWN kind is turned into null by takeIf, so only recognised content produces a
            // suggestion.
            pastedKind.value = try {
                val text = Toolkit.getDefaultToolkit()
                    .systemClipboard
                    .getData(DataFlavor.stringFlavor) as? String
                text?.let { ContentKind.detect(it) }?.takeIf { it != ContentKind.UNKNOWN }
            } catch (e: Exception) {
                null
            }
        }
    }

    // Navigate back after a successful import.
    LaunchedEffect(result) {
        // Copied to a local so the delegated property can be smart-cast inside the check.
        val r = result
        // Only success navigates automatically. A failure stays on screen until it is dismissed or
        // replaced.
        if (r != null && r.isSuccess) {
            // The pause leaves the success message readable. If result changes during the delay,
            // for example because the user dismisses it, LaunchedEffect cancels this run, and
            // neither clearResult nor onBack is called.
            delay(1_000)
            // Clears the result before leaving. If the view model outlives this screen, a leftover
            // success would otherwise send the user back again the next time the screen opens.
            viewModel.clearResult()
            onBack()
        }
    }

    // Fills the window and pins the content column to the top centre.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn(max = 640.dp) comes before fillMaxWidth, so the column fills the width only up
        // to 640 dp. In a 1000 dp window it is 640 dp wide and centred. The scroll is applied
        // before the padding, so the padding scrolls with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(dimens.spacing.xl),
            verticalArrangement = Arrangement.spacedBy(dimens.spacing.lg),
        ) {
            // ---- Header row -------------------------------------------------------
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(dimens.spacing.sm),
            ) {
                // The back arrow calls onBack directly and leaves any result or input in the view
                // model untouched.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .size(36.dp)
                        .pointerHoverIcon(PointerIcon.Hand),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = strings.back(),
                        tint = colors.textSecondary,
                    )
                }

                // weight(1f) makes the title take the free space, which pushes the badge to the
                // right end of the row.
                Text(
                    text = strings.screenTitle(),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                )

                // The badge appears only for recognised input that also has a label from labelFor.
                if (hasFormat && kindBadge != null) {
                    // The badge background reuses the kind's tint at 15% alpha, so text and
                    // background always share one hue.
                    Text(
                        text = kindBadge,
                        color = kindTint,
                        fontWeight = FontWeight.Bold,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .background(kindTint.copy(alpha = 0.15f), RoundedCornerShape(dimens.radius.xl))
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                    )
                }
            }

            // ---- Paste suggestion — only while the field is empty and the clipboard held something recognized ----
            val clipboardKind = pastedKind.value
            // The row hides as soon as there is text and returns if the field is cleared again.
            // pastedKind is only ever set by the opening effect, so the suggestion reflects the
            // clipboard as it was when the screen opened.
            if (clipboardKind != null && !hasText) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .incySurface(
                            color = colors.accent.copy(alpha = 0.08f),
                            borderColor = colors.accent.copy(alpha = 0.3f),
                        )
                        .padding(start = dimens.spacing.md, end = dimens.spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(dimens.spacing.sm),
                ) {
                    // The decorative icon has no content description; the sentence next to it
                    // carries the meaning.
                    Icon(
                        imageVector = Icons.Default.ContentPaste,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.adaptedAccent,
                    )
                    // clipboardSource is a format pattern that receives the localised kind name,
                    // for example the subscription label.
                    Text(
                        text = strings.clipboardSource().format(kindLabel(clipboardKind, strings)),
                        color = colors.textPrimary,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Re-reads the clipboard at click time rather than reusing what was seen on
                    // open, so the pasted text may differ from what the suggestion described.
                    TextButton(
                        onClick = { pasteFromClipboard(viewModel, strings, requester) },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    ) {
                        Text(
                            text = strings.pasteLabel(),
                            color = colors.adaptedAccent,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }

            // ---- Main input ------------------------------------------------------
            // Text field followed by paste, file and QR image buttons.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(dimens.spacing.sm),
            ) {
            // The onValueChange callback always stores the new value locally, so cursor moves
            // still show. It calls updateInput only when the text itself changed, so
            // selection-only changes never reach the view model.
            OutlinedTextField(
                value = fieldValue.value,
                onValueChange = { newVal ->
                    fieldValue.value = newVal
                    if (newVal.text != input) viewModel.updateInput(newVal.text)
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(requester)
                    .semantics {
                        // Gives the field a spoken description, since its placeholder disappears
                        // once text is entered.
                        contentDescription = strings.inputDescription()
                    }
                    .submitOnEnter(canSubmit, viewModel, focusManager, onBack),
                enabled = !busy,
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                placeholder = {
                    Text(
                        text = strings.linkPlaceholder(),
                        color = colors.textTertiary,
                        fontSize = 14.sp,
                    )
                },
                trailingIcon = if (input.isNotEmpty() && !busy) {
                    {
                        // Shown only for non-empty input while not busy. Clearing goes through the
                        // view model, and the sync at the top then empties the local field.
                        IconButton(
                            onClick = {
                                viewModel.updateInput("")
                                requester.requestFocus()
                            },
                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = strings.clearField(),
                                modifier = Modifier.size(18.dp),
                                tint = colors.textTertiary,
                            )
                        }
                    }
                } else {
                    // A null trailingIcon removes the icon slot entirely instead of reserving
                    // empty space.
                    null
                },
                isError = hasText && !hasFormat,
                singleLine = false,
                maxLines = 6,
                colors = OutlinedTextFieldDefaults.colors(
                    disabledTextColor = colors.textSecondary,
                    focusedContainerColor = colors.surface,
                    unfocusedContainerColor = colors.surface,
                    disabledContainerColor = colors.surface,
                    errorContainerColor = colors.surface,
                    cursorColor = colors.accent,
                    errorCursorColor = colors.error,
                    focusedBorderColor = if (hasFormat) kindTint else colors.accent,
                    unfocusedBorderColor = if (hasFormat) kindTint.copy(alpha = 0.5f) else colors.border,
                    disabledBorderColor = colors.border,
                    errorBorderColor = colors.error,
                ),
                shape = RoundedCornerShape(dimens.radius.md),
            )

            // Paste from clipboard
            FormIconButton(
                icon = Icons.Default.ContentPaste,
                description = strings.pasteLabel(),
                enabled = !busy,
                onClick = { pasteFromClipboard(viewModel, strings, requester) },
            )

            // Import from file
            FormIconButton(
                icon = Icons.Default.FolderOpen,
                description = strings.fileImportLabel(),
                enabled = !busy,
                onClick = {
                    val text = pickTextFile(strings.fileImportLabel())
                    if (text != null) {
                        // getOrThrow cannot throw here because isSuccess was just checked.
                        if (text.isSuccess) {
                            // The file's trimmed text replaces the whole input instead of being
                            // inserted at the cursor.
                            viewModel.updateInput(text.getOrThrow())
                            requester.requestFocus()
                        } else {
                            // Every failure gets the same message, whether the read failed or the
                            // file was empty after trimming.
                            viewModel.reportError(strings.fileReadError())
                        }
                    }
                },
            )

            // QR from image
            FormIconButton(
                icon = Icons.Default.QrCodeScanner,
                description = strings.qrImportLabel(),
                enabled = !busy,
                onClick = {
                    val text = pickQrImage(strings.qrImportLabel())
                    if (text != null) {
                        // The decoded text replaces the input just as a picked text file does.
                        if (text.isSuccess) {
                            viewModel.updateInput(text.getOrThrow())
                            requester.requestFocus()
                        } else {
                            // The ZXing NotFoundException means the image was read but no code was
                            // found. Anything else, including an image that ImageIO could not
                            // read, is reported as a file error.
                            val err = text.exceptionOrNull()
                            viewModel.reportError(
                                if (err is NotFoundException) strings.noQrInImage()
                                else strings.fileReadError()
                            )
                        }
                    }
                },
            )
            }

            // ---- Status line ------------------------------------------------------
            val hintText = when {
                // The checks run in order. Empty input gets the general hint, unrecognised input
                // gets the error text, and recognised input gets the detected kind plus the Enter
                // hint.
                !hasText -> strings.linkOrSubscriptionHint()
                !hasFormat -> strings.unrecognizedLinkError()
                else -> strings.detectedFormat().format(kindLabel(format, strings)) + "  ·  " +
                    strings.enterToAddHint()
            }
            // The status text turns the error colour only for text that is present but
            // unrecognised.
            Text(
                text = hintText,
                color = if (hasText && !hasFormat) colors.error else colors.textTertiary,
                fontSize = 12.sp,
                modifier = Modifier
                    .padding(horizontal = dimens.spacing.xs)
                    .semantics {
                        // A polite live region lets screen readers announce hint changes as
                        // detection updates while typing.
                        liveRegion = LiveRegionMode.Polite
                    },
            )

            // ---- Subscription name -----------------------------------------------
            // Only shown when the input was detected as a subscription.
            if (format == ContentKind.SUBSCRIPTION && hasText) {
                // Shown only for input detected as a subscription. It shares the key handler, so
                // Enter here submits under the same canSubmit rule as the main field.
                OutlinedTextField(
                    value = subName,
                    onValueChange = viewModel::setName,
                    modifier = Modifier
                        .fillMaxWidth()
                        .submitOnEnter(canSubmit, viewModel, focusManager, onBack),
                    enabled = !busy,
                    textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                    label = { Text(strings.nameOptional()) },
                    placeholder = {
                        Text(
                            text = strings.filledInAutomatically(),
                            color = colors.textTertiary,
                            fontSize = 14.sp,
                        )
                    },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = colors.surface,
                        unfocusedContainerColor = colors.surface,
                        disabledContainerColor = colors.surface,
                        cursorColor = colors.accent,
                        focusedBorderColor = colors.accent,
                        unfocusedBorderColor = colors.border,
                        focusedLabelColor = colors.textSecondary,
                        unfocusedLabelColor = colors.textTertiary,
                    ),
                    shape = RoundedCornerShape(dimens.radius.md),
                )
            }

            // ---- Success / failure row ---------------------------------------------
            result?.let { r ->
                val isError = r.isFailure
                // Falls back in three steps: the success value, then the failure's message, then
                // the generic unrecognised text. For example, a failure whose exception has a null
                // message shows unrecognizedLinkError.
                val message = r.getOrNull()
                    ?: r.exceptionOrNull()?.message
                    ?: strings.unrecognizedLinkError()
                // One tone colours the background, icon, text and dismiss button, so success and
                // error differ only by colour and icon.
                val tone = if (isError) colors.error else colors.success
                // mergeDescendants makes the icon, text and button read as one node. The assertive
                // live region announces it immediately.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(tone.copy(alpha = 0.1f), RoundedCornerShape(dimens.radius.sm))
                        .padding(start = dimens.spacing.md)
                        .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Assertive },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(dimens.spacing.sm),
                ) {
                    // The icon is decorative; the message text carries the meaning for screen
                    // readers.
                    Icon(
                        imageVector = if (isError) Icons.Default.Error else Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = tone,
                    )
                    Text(
                        text = message,
                        color = tone,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .weight(1f)
                            .padding(vertical = dimens.spacing.md),
                    )
                    // Dismissing a success during the one-second pause changes result, which
                    // cancels the automatic navigation.
                    IconButton(
                        onClick = { viewModel.clearResult() },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = strings.dismiss(),
                            modifier = Modifier.size(16.dp),
                            tint = tone.copy(alpha = 0.7f),
                        )
                    }
                }
            }

            // ---- Action button ----------------------------------------------------
            Button(
                onClick = { viewModel.importInput() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .pointerHoverIcon(PointerIcon.Hand),
                enabled = canSubmit,
                shape = RoundedCornerShape(dimens.radius.md),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent,
                    contentColor = colors.onAccent,
                    disabledContainerColor = colors.textTertiary.copy(alpha = 0.25f),
                    disabledContentColor = colors.textSecondary,
                ),
            ) {
                // While busy the button shows a spinner and the adding text. The button is also
                // disabled, because canSubmit requires !busy.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = colors.onAccent,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(dimens.spacing.sm))
                    Text(strings.addingEllipsis(), fontWeight = FontWeight.SemiBold)
                } else {
                    // Every kind not listed falls into the else branch, which labels a
                    // single-server add.
                    val btnText = when (format) {
                        ContentKind.SUBSCRIPTION    -> strings.addSubscription()
                        ContentKind.MULTIPLE_CONFIGS -> strings.importServers()
                        ContentKind.ROUTING_PROFILE -> strings.importProfile()
                        // This label only ever shows on a disabled button, because UNKNOWN makes
                        // hasFormat, and so canSubmit, false.
                        ContentKind.UNKNOWN         -> strings.unknownKindLabel()
                        else                        -> strings.addServer()
                    }
                    // The label follows the detected kind, so the same button reads differently
                    // for subscriptions, server lists and profiles.
                    Text(btnText, fontWeight = FontWeight.SemiBold)
                }
            }

            // ---- Manual engine selection ------------------------------------------
            Column(verticalArrangement = Arrangement.spacedBy(dimens.spacing.sm)) {
                // Marked as a heading so screen readers can jump to the manual setup section.
                Text(
                    text = strings.manualSetup(),
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .padding(top = dimens.spacing.sm)
                        .semantics { heading() },
                )

                // Each button gets weight(1f), so the two protocol buttons split the row evenly.
                Row(horizontalArrangement = Arrangement.spacedBy(dimens.spacing.md)) {
                    // The labels are fixed strings rather than entries from Strings, so they stay
                    // the same in every language.
                    for ((proto, label) in listOf(
                        ProxyProtocol.SSTP to "SSTP",
                        ProxyProtocol.OPENCONNECT to "OpenConnect",
                    )) {
                        // Storing the protocol opens the dialog below, because the dialog is
                        // composed whenever manualEngine is non-null.
                        OutlinedButton(
                            onClick = { manualEngine.value = proto },
                            modifier = Modifier.weight(1f).pointerHoverIcon(PointerIcon.Hand),
                            shape = RoundedCornerShape(dimens.radius.md),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textSecondary),
                            border = ButtonDefaults.outlinedButtonBorder(enabled = true)
                                .copy(brush = SolidColor(colors.border)),
                        ) { Text(label) }
                    }
                }
            }
        }
    }

    // ---- Manual engine dialog ----------------------------------------------
    val selected = manualEngine.value
    // Composed after the Box, outside the scrolling column, so the dialog does not scroll with the
    // content.
    if (selected != null) {
        // Both callbacks clear manualEngine first. On submit, addConfig is called and the screen
        // leaves immediately, without waiting for a result or going through the success pause.
        ManualEngineDialog(
            protocol = selected,
            onDismiss = { manualEngine.value = null },
            onSubmit = { config: VLESSConfig ->
                manualEngine.value = null
                viewModel.addConfig(config)
                onBack()
            },
        )
    }
}

/** Square icon button next to the input field, with a tooltip, focus border and hand cursor. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FormIconButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A fresh rounded shape is built from the theme radius on each composition and shared by the
    // clip and the border.
    val colors = LocalColors.current
    val dimens = LocalDimens.current
    val shape = RoundedCornerShape(dimens.radius.md)
    // The same interaction source is passed to clickable below, so `focused` reflects this box's
    // keyboard focus.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // TooltipArea is experimental foundation API, hence the opt-in. It shows the description while
    // the pointer hovers.
    TooltipArea(
        tooltip = {
            Text(
                text = description,
                color = colors.textPrimary,
                fontSize = 12.sp,
                modifier = Modifier
                    .incySurface(shape = RoundedCornerShape(dimens.radius.sm))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        },
    ) {
        // The clip comes before the background, so the fill follows the rounded corners. The
        // border doubles to 2 dp in the accent colour while focused.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(shape)
                .background(colors.surface)
                .border(
                    width = if (focused) 2.dp else 1.dp,
                    color = if (focused) colors.accent else colors.border,
                    shape = shape,
                )
                .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
                .clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    enabled = enabled,
                    onClickLabel = description,
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics { contentDescription = description },
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the Box already exposes one through
            // its semantics. A disabled button only dims its tint.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (enabled) colors.textSecondary else colors.textTertiary,
            )
        }
    }
}

/**
 * Subscriptions and server lists share one colour, and routing profiles use the success colour.
 * All other recognised kinds fall into the else branch.
 */
private fun kindColor(kind: ContentKind, colors: ThemeColors2): Color = when (kind) {
    ContentKind.SUBSCRIPTION, ContentKind.MULTIPLE_CONFIGS -> colors.adaptedAccentSecondary
    ContentKind.ROUTING_PROFILE -> colors.success
    ContentKind.UNKNOWN -> colors.textTertiary
    else -> colors.adaptedAccent
}

/**
 * UNKNOWN maps to "". The label is only used for a recognised format or a clipboard kind, and
 * neither is ever UNKNOWN.
 */
private fun kindLabel(kind: ContentKind, strings: Strings): String = when (kind) {
    ContentKind.SUBSCRIPTION -> strings.subscriptionLabel()
    ContentKind.MULTIPLE_CONFIGS -> strings.severalServers()
    ContentKind.ROUTING_PROFILE -> strings.routingProfile()
    ContentKind.UNKNOWN -> ""
    else -> strings.serverLabel()
}

/** Lets the user pick a text file; returns null when the dialog is cancelled. */
private fun pickTextFile(title: String): Result<String>? {
    // A null owner frame gives a free-standing AWT dialog. In LOAD mode it is modal, so setting it
    // visible blocks until the user picks a file or cancels.
    val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
    // Lowercasing with Locale.ROOT makes the extension check case-insensitive, for example
    // "SERVERS.TXT". It also avoids locale-specific letter mappings.
    dialog.setFilenameFilter { _, name ->
        val lower = name.lowercase(Locale.ROOT)
        // Files without an extension are accepted too.
        lower.endsWith(".conf") ||
            lower.endsWith(".json") ||
            lower.endsWith(".log") ||
            lower.endsWith(".txt") ||
            !lower.contains(".")
    }
    dialog.isVisible = true
    // A cancelled dialog yields an empty files array, which returns null so the caller shows no
    // message.
    val file = dialog.files.firstOrNull() ?: return null
    // runCatching turns read failures, undecodable UTF-8 and the empty-file check into a failed
    // Result instead of letting them escape.
    return runCatching {
        // The text is trimmed before the empty check, so a file holding only whitespace or line
        // breaks counts as empty.
        val text = file.readText(Charsets.UTF_8).trim()
        // error throws IllegalStateException, which runCatching records as the failure.
        if (text.isEmpty()) error("empty file")
        text
    }
}

/** Lets the user pick an image and decodes the QR code in it; returns null when the dialog is cancelled. */
private fun pickQrImage(title: String): Result<String>? {
    // The image picker works like the text picker, with a modal LOAD dialog and no owner.
    val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
    dialog.setFilenameFilter { _, name ->
        val lower = name.lowercase(Locale.ROOT)
        // Only these image extensions pass, compared in lowercase. Unlike the text picker, names
        // without an extension are rejected.
        lower.endsWith(".png") ||
            lower.endsWith(".jpg") ||
            lower.endsWith(".jpeg") ||
            lower.endsWith(".bmp") ||
            lower.endsWith(".gif") ||
            lower.endsWith(".webp")
    }
    // Blocks until the dialog closes. A cancel then gives an empty files array and a null return.
    dialog.isVisible = true
    // Only the first selected file is used.
    val file = dialog.files.firstOrNull() ?: return null
    return runCatching {
        // ImageIO.read returns null when no installed reader handles the file. That case is turned
        // into a failure rather than passed on.
        val image = ImageIO.read(file) ?: error("unsupported image")
        // ZXing works on luminance, so the image is converted to brightness values and binarised
        // with the hybrid binariser before decoding.
        val source = BufferedImageLuminanceSource(image)
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        // MultiFormatReader tries its default set of barcode formats, not only QR, and throws
        // NotFoundException when none is found. That exception becomes the Result failure the
        // caller checks for.
        MultiFormatReader().decode(bitmap).text
    }
}

/**
 * Shared by the suggestion row and the paste button. Every failure is reported through the view
 * model rather than thrown.
 */
private fun pasteFromClipboard(viewModel: ServerImportViewModel, strings: Strings, requester: FocusRequester) {
    // getData throws when the clipboard holds no text flavour or is unavailable. The `as? String`
    // cast yields null for any other type.
    val text = try {
        Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
    } catch (e: Exception) {
        // All clipboard exceptions map to one message, and the current input is left unchanged.
        viewModel.reportError(strings.clipboardReadError())
        return
    }
    // A null or whitespace-only clipboard counts as empty and does not replace the input.
    if (text.isNullOrBlank()) {
        viewModel.reportError(strings.clipboardEmpty())
        return
    }
    // Trimmed text replaces the whole input. The sync at the top of the screen then moves the
    // cursor to the end.
    viewModel.updateInput(text.trim())
    // Focus returns to the main field, so Enter can submit right after pasting.
    requester.requestFocus()
}

/** Enter submits when allowed, Tab moves focus, Escape goes back. */
private fun Modifier.submitOnEnter(
    canSubmit: Boolean,
    viewModel: ServerImportViewModel,
    focusManager: FocusManager,
    onBack: () -> Unit,
): Modifier = onPreviewKeyEvent(EnterKeyHandler(canSubmit, viewModel, focusManager, onBack))
