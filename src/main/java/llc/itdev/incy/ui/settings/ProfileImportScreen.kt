/*
 * Lets the user paste or type a routing profile, turns it into a RoutingProfile and saves it
 * through the repository, reporting the outcome in a dismissible banner. The input can be plain
 * JSON, a routing deep link or Base64-encoded JSON. Four remembered state values drive the screen:
 * the text field, the banner message, its error flag and an in-progress flag. The import click
 * parses on the calling thread and launches only the save on an IO coroutine. That coroutine sets
 * the message and clears the in-progress flag when the save finishes or fails.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.net.URLDecoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import llc.itdev.incy.app.model.LocalStrings
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.theme.LocalColors

import org.koin.java.KoinJavaComponent

/**
 * Lenient decoder used only in the Base64 fallback, so profiles that carry extra fields still
 * decode instead of throwing.
 */
private val profileJson = Json { ignoreUnknownKeys = true }

@Composable
fun ProfileImportScreen(onBack: () -> Unit) {
    val c = LocalColors.current
    val strings = LocalStrings.current
    // Resolved from Koin once and kept by remember, so recompositions reuse the same repository
    // instead of looking it up again.
    val repo = remember { KoinJavaComponent.get<RoutingProfileRepository>(RoutingProfileRepository::class.java) }
    // Created once per composition so repository writes run on the IO dispatcher rather than in
    // the click handler.
    val scope = remember { CoroutineScope(Dispatchers.IO) }
    var input by remember { mutableStateOf("") }
    // Null hides the result banner; any non-null text shows it.
    var message by remember { mutableStateOf<String?>(null) }
    // Chooses error or success colours and icon for the banner; it is set together with message.
    var isError by remember { mutableStateOf(false) }
    // While true, the import button is disabled and shows a spinner, which blocks a second import
    // until the current one finishes.
    var isImporting by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.backgroundBrush)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(32.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = c.accent)
            }
            Text(strings.importTitle(), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = c.textPrimary)
        }

        Text(strings.importSubtitle(), fontSize = 13.sp, color = c.textSecondary)

        OutlinedTextField(
            value = input, onValueChange = { input = it },
            modifier = Modifier.fillMaxWidth().height(150.dp),
            textStyle = TextStyle(color = c.textPrimary, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
            label = { Text(strings.helpText(), fontSize = 12.sp, color = c.textTertiary) },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = c.surface, unfocusedContainerColor = c.surface,
                cursorColor = c.accent,
                focusedBorderColor = c.accent, unfocusedBorderColor = c.border,
            ),
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = {
                    try {
                        // Reads the system clipboard through AWT; a missing clipboard, non-text
                        // content or any read failure is swallowed and leaves the input unchanged.
                        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                        val content = clipboard.getData(DataFlavor.stringFlavor) as? String
                        if (content != null) input = content
                    } catch (_: Exception) {}
                },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = c.accent),
            ) {
                Icon(Icons.Default.ContentPaste, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(strings.pasteLabel())
            }
            // The clear button appears only when there is text, and it also drops any banner from
            // an earlier attempt.
            if (input.isNotEmpty()) {
                OutlinedButton(
                    onClick = { input = ""; message = null },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = c.textSecondary),
                ) {
                    Icon(Icons.Default.Clear, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(strings.clearLabel())
                }
            }
        }

        // The banner is drawn only while a message exists; the close icon sets message back to
        // null to remove it.
        message?.let { msg ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(
                        if (isError) c.error.copy(alpha = 0.1f) else c.success.copy(alpha = 0.1f),
                        RoundedCornerShape(8.dp),
                    )
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (isError) Icons.Default.Error else Icons.Default.CheckCircle,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = if (isError) c.error else c.success,
                )
                Text(msg, modifier = Modifier.weight(1f), fontSize = 13.sp,
                    color = if (isError) c.error else c.success)
                Icon(Icons.Default.Close, "Dismiss", modifier = Modifier.size(14.dp)
                    .clickable { message = null },
                    tint = (if (isError) c.error else c.success).copy(alpha = 0.5f))
            }
        }

        // Takes all remaining height, which pins the import button to the bottom of the screen.
        Spacer(Modifier.weight(1f))

        Button(
            onClick = {
                if (input.isNotBlank()) {
                    // Set before parsing so the button disables at once; each branch below is
                    // responsible for clearing it again.
                    isImporting = true
                    // Strip the routing deep-link prefix if the input is a link
                    val cleaned = input.trim().let { raw ->
                        val prefixes = listOf("incy://routing/onadd/", "incy://routing/add/")
                        prefixes.firstOrNull { raw.startsWith(it, ignoreCase = true) }?.let {
                            raw.substring(it.length).trimEnd('/')
                        } ?: raw
                    }
                    // Undoes percent-encoding, so "%7B%22" becomes "{\"". If decoding throws, the
                    // undecoded text is used instead.
                    val decoded = try { URLDecoder.decode(cleaned, "UTF-8") } catch (_: Exception) { cleaned }
                    // The first attempt treats the text as profile JSON; any exception counts as
                    // no match, so the fallback below can try.
                    val parsed = try { RoutingProfile.parseJson(decoded) } catch (_: Exception) { null }
                    // Fall back to decoding the input as an encoded JSON profile
                    val profile = parsed
                        ?: try {
                            // The second attempt: if linkParser.decodeBase64 yields text, it is
                            // decoded as profile JSON with the lenient decoder. A null result or
                            // any thrown exception leaves profile null.
                            val json = DeepLinkHandler.linkParser.decodeBase64(decoded)?.let {
                                profileJson.decodeFromString(RoutingProfile.serializer(), it)
                            }
                            json
                        } catch (_: Exception) { null }
                    if (profile != null) {
                        // The parsed profile is already fixed here, so later edits to the text
                        // field do not affect what gets saved.
                        scope.launch {
                            try {
                                // A save failure is reported in the banner rather than thrown;
                                // finally clears isImporting on both outcomes.
                                repo.saveProfile(profile)
                                message = "Routing profile imported."
                                isError = false
                            } catch (e: Exception) {
                                message = "Failed to import routing profile."
                                isError = true
                            } finally {
                                isImporting = false
                            }
                        }
                    } else {
                        // Parse failures never reach the coroutine, so this branch itself must
                        // reset isImporting or the button would stay disabled.
                        message = "Failed to parse routing profile. Check the input format."
                        isError = true
                        isImporting = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = input.isNotBlank() && !isImporting,
            colors = ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = Color.White),
        ) {
            // The spinner replaces the icon and label for the whole time isImporting is true.
            if (isImporting) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Icon(Icons.Default.Download, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text(strings.importTitle())
            }
        }
    }
}
