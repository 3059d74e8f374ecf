/*
 * Shows a dialog that collects one value per OpenConnect field. Fields without options become
 * single-line text inputs, masked when secret, and fields with options become radio groups. Every
 * control reads and writes one state map keyed by field name. Continue hands onSubmit a copy of
 * that map, and Cancel or dismissing the dialog calls onCancel.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import llc.itdev.incy.service.StandaloneEngine

/** Asks the user for the fields of an OpenConnect authentication round (e.g. a one-time code). */
@Composable
fun OpenConnectChallengeDialog(
    message: String,
    fields: List<StandaloneEngine.OcField>,
    onSubmit: (Map<String, String>) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on fields, so a new field list starts a fresh map while typed values survive
    // recomposition. Each entry starts at the value of its first option, or "" for a text field,
    // so a radio group always starts with a selection. For example, options
    // [("sms","SMS"),("app","App")] start at "sms". Fields that share a name share one entry, and
    // the last one's seed wins.
    val values = remember(fields) {
        mutableStateMapOf<String, String>().apply {
            fields.forEach { f -> put(f.name, f.options.firstOrNull()?.first ?: "") }
        }
    }
    AlertDialog(
        onDismissRequest = onCancel,
        title = OpenConnectChallengeDialogSingletons.titleLambda,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank message adds no text line at all.
                if (message.isNotBlank()) Text(message)
                fields.forEach { f ->
                    if (f.options.isEmpty()) {
                        // The value reads "" if the key is absent, and every keystroke replaces
                        // the whole entry.
                        OutlinedTextField(
                            value = values[f.name] ?: "",
                            onValueChange = { values[f.name] = it },
                            label = { Text(f.label.ifBlank { f.name }) },
                            singleLine = true,
                            visualTransformation = if (f.secret) PasswordVisualTransformation() else VisualTransformation.None,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        // The group heading falls back to the field name when the label is blank,
                        // as the text field label does.
                        Text(f.label.ifBlank { f.name })
                        // Each option pair is (value stored and submitted, label shown).
                        f.options.forEach { (value, label) ->
                            Row(
                                Modifier.fillMaxWidth().clickable { values[f.name] = value },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The button is selected when the stored value equals this
                                // option's value. Both the button and the whole row set it, so
                                // clicking the label also selects.
                                RadioButton(selected = values[f.name] == value, onClick = { values[f.name] = value })
                                Text(label)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(values.toMap()) }, content = OpenConnectChallengeDialogSingletons.continueButtonLambda)
        },
        dismissButton = {
            TextButton(onClick = onCancel, content = OpenConnectChallengeDialogSingletons.cancelButtonLambda)
        },
    )
}
