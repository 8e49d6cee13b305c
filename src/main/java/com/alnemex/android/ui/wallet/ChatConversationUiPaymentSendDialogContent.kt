/*
 * Shows the form for sending KAS: an amount field, a chip that switches to sending everything, a
 * note field, and Cancel and Send buttons. The caller owns the amount, sendAll and note state
 * holders, and this class only reads and writes them, so the input survives recomposition. Sweep
 * mode and a typed amount exclude each other: typing clears sweep mode, and sweep mode disables
 * the amount field. Send hands the current input to onSend, and the caller decides through
 * canSweep and canSend whether the chip and the Send button can be used.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.alnemex.android.i18n.alnemexText

/**
 * The caller computes canSweep and canSend, and this class never re-checks them against the
 * entered amount or note.
 */
internal class ChatConversationUiPaymentSendDialogContent(
    private val canSweep: Boolean,
    private val amount: MutableState<String>,
    private val sendAll: MutableState<Boolean>,
    private val note: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onSend: (String, String) -> Unit,
    private val canSend: Boolean
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(alnemexText("KAS senden"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // Any edit to the amount also turns sweep mode off, so the user leaves sweep mode just
            // by typing a number.
            val onAmountChange = remember { { value: String -> amount.value = value; sendAll.value = false } }
            // While sweep mode is on, the field is disabled but keeps its text, so switching sweep
            // off brings back the amount typed earlier.
            OutlinedTextField(
                value = amount.value,
                onValueChange = onAmountChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !sendAll.value,
                label = { Text(alnemexText("Betrag")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                colors = alneMexGlassTextFieldColors()
            )
            // Each click flips sendAll. When canSweep is false the chip can't be clicked, but it
            // still shows whatever sendAll currently holds.
            FilterChip(
                selected = sendAll.value,
                onClick = { sendAll.value = !sendAll.value },
                label = { PaymentSendSweepLabel(canSweep) },
                enabled = canSweep
            )
            val onNoteChange = remember { { value: String -> note.value = value } }
            // Unlike the amount field, the note uses the default keyboard and is not single-line,
            // showing up to three lines.
            OutlinedTextField(
                value = note.value,
                onValueChange = onNoteChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(alnemexText("Notiz")) },
                maxLines = 3,
                shape = RoundedCornerShape(18.dp),
                colors = alneMexGlassTextFieldColors()
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // Cancel only calls onDismiss and leaves amount, note and sendAll as they are.
                TextButton(onClick = onDismiss) { Text(alnemexText("Abbrechen"), color = Color.White) }
                // The lambda reads sendAll, amount and note when it is clicked, so it sends the
                // latest input. In sweep mode it sends the marker "__alnemex_sweep_all__" in place
                // of the amount.
                val onConfirm = remember(onSend) { { onSend(if (sendAll.value) "__alnemex_sweep_all__" else amount.value, note.value) } }
                TextButton(onClick = onConfirm, enabled = canSend) { Text(alnemexText("Senden"), color = Color.White) }
            }
        }
    }
}
