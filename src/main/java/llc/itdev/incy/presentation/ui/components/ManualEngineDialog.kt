package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig

/** Manual entry of an SSTP or OpenConnect server: name, host, port, user name, password (and group). */
@Composable
fun ManualEngineDialog(
    protocol: ProxyProtocol,
    onDismiss: () -> Unit,
    onSubmit: (VLESSConfig) -> Unit,
) {
    // Fields start empty except the port, which starts at 443; the state survives recomposition
    // but not the dialog leaving composition.
    val name = remember { mutableStateOf("") }
    val host = remember { mutableStateOf("") }
    val port = remember { mutableStateOf("443") }
    val user = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val group = remember { mutableStateOf("") }
    // The port must parse and lie in 1..65535, so "0", "70000" and "abc" give null and disable
    // Save.
    val portValue = port.value.trim().toIntOrNull()?.takeIf { it in 1..65535 }
    val valid = host.value.isNotBlank() && portValue != null
    // On Save, a blank name falls back to the host, the password is passed untrimmed while the
    // other fields are trimmed, and the group is sent only for OpenConnect when it is non-blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(protocol.displayName) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair binds a label to its own state holder, so all four plain fields share
                // one layout.
                listOf("Name" to name, "Server" to host, "Port" to port, "Username" to user).forEach { (label, state) ->
                    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                OutlinedTextField(
                    password.value, { password.value = it }, label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
                )
                // Only OpenConnect has a group field; for other protocols ocGroup is always null.
                if (protocol == ProxyProtocol.OPENCONNECT) {
                    OutlinedTextField(group.value, { group.value = it }, label = { Text("Group") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = valid,
                onClick = {
                    onSubmit(
                        VLESSConfig(
                            name = name.value.trim().ifBlank { host.value.trim() },
                            address = host.value.trim(),
                            port = portValue ?: 443,
                            protocol = protocol,
                            username = user.value.trim(),
                            password = password.value,
                            ocGroup = group.value.trim().takeIf { protocol == ProxyProtocol.OPENCONNECT && it.isNotBlank() },
                        )
                    )
                },
                content = ManualEngineDialogSingletons.saveButtonLambda,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ManualEngineDialogSingletons.cancelButtonLambda) },
    )
}
