/*
 * Draws the two faces of the payment request dialog: the editable composer and the QR view of a
 * prepared request. Both are stateless. They render the values passed in and report every edit or
 * tap through callbacks, so the caller owns the draft, the busy flag and the messages. Each
 * composer edit builds a new draft with copy and hands it to onDraftChange. While isWorking is
 * true, the composer's fields and buttons and the QR view's bottom row are disabled.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.PreparedPaymentRequestV2

/** The editable payment request: amount, note and lifetime, with cancel, QR and send. */
@Composable
internal fun WalletV2PaymentRequestComposerContent(
    draft: WalletV2PaymentRequestComposerDraft,
    isWorking: Boolean,
    error: String?,
    onDraftChange: (WalletV2PaymentRequestComposerDraft) -> Unit,
    onDismiss: () -> Unit,
    onShowQr: () -> Unit,
    onSendRequest: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(alnemexText(WalletV2PaymentRequestText.RequestPayment), style = MaterialTheme.typography.titleMedium)
        // Every keystroke sends a full draft copy. The Decimal keyboard is only a hint, so the
        // amount text is checked later by the draft's validation.
        OutlinedTextField(
            value = draft.amountKas,
            onValueChange = { onDraftChange(draft.copy(amountKas = it)) },
            label = { Text(alnemexText(WalletV2PaymentRequestText.AmountKas)) },
            enabled = !isWorking,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
        )
        // This field is not single-line, so the note can span several lines.
        OutlinedTextField(
            value = draft.memo,
            onValueChange = { onDraftChange(draft.copy(memo = it)) },
            label = { Text(alnemexText(WalletV2PaymentRequestText.OptionalNote)) },
            enabled = !isWorking,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(alnemexText(WalletV2PaymentRequestText.Lifetime), style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip is shown per lifetime entry. Since lifetime is one of these entries,
            // exactly one chip is selected.
            WalletV2PaymentRequestLifetime.entries.forEach { option ->
                FilterChip(
                    selected = draft.lifetime == option,
                    onClick = { onDraftChange(draft.copy(lifetime = option)) },
                    enabled = !isWorking,
                    label = { WalletV2PaymentRequestOptionLabel(option) },
                )
            }
        }
        // The error line takes space only when an error is set.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // All three buttons share the busy flag, so nothing can be cancelled or started again
            // during a prepare or send.
            TextButton(onClick = onDismiss, enabled = !isWorking) { Text(alnemexText(WalletV2PaymentRequestText.Cancel)) }
            OutlinedButton(onClick = onShowQr, enabled = !isWorking) { Text(alnemexText(WalletV2PaymentRequestText.ShowQr)) }
            Button(onClick = onSendRequest, enabled = !isWorking) { Text(alnemexText(WalletV2PaymentRequestText.SendRequest)) }
        }
    }
}

/** The prepared request as a QR code, with copy and share for the link and the address. */
@Composable
internal fun WalletV2PaymentRequestQrContent(
    prepared: PreparedPaymentRequestV2,
    isWorking: Boolean,
    qrStatus: String,
    onDismissRequest: () -> Unit,
    onClose: () -> Unit,
    onCopyLink: () -> Unit,
    onShare: () -> Unit,
    onCopyAddress: () -> Unit,
    onShareAddress: () -> Unit,
    onChat: () -> Unit,
) {
    // The bitmap is rebuilt only when the link changes. A null bitmap draws no QR image, but the
    // rest of the view still shows.
    val bitmap = remember(prepared.qrLink) { createQrBitmap(prepared.qrLink) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(alnemexText(WalletV2PaymentRequestText.QrTitle), style = MaterialTheme.typography.titleMedium)
        bitmap?.let { QrBitmapContent(image = it) }
        // The amount line appears only when the request carries an amount.
        prepared.request.amountSompi?.let { Text(formatWalletV2Sompi(it) + " KAS") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The copy and share buttons stay enabled while busy; only the bottom row follows
            // isWorking.
            OutlinedButton(onClick = onCopyLink) { Text(alnemexText(WalletV2PaymentRequestText.Copy)) }
            OutlinedButton(onClick = onShare) { Text(alnemexText(WalletV2PaymentRequestText.Share)) }
        }
        Text(alnemexText(WalletV2PaymentRequestText.RecipientAddress), style = MaterialTheme.typography.labelMedium)
        Text(prepared.request.recipientAddress, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCopyAddress) { Text(alnemexText(WalletV2PaymentRequestText.Copy)) }
            OutlinedButton(onClick = onShareAddress) { Text(alnemexText(WalletV2PaymentRequestText.Share)) }
        }
        // A blank status, such as the empty string set by a draft edit, shows no line.
        if (qrStatus.isNotBlank()) Text(alnemexText(qrStatus), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The middle button calls onClose; only onChat sends the request.
            TextButton(onClick = onDismissRequest, enabled = !isWorking) { Text(alnemexText(WalletV2PaymentRequestText.Cancel)) }
            TextButton(onClick = onClose, enabled = !isWorking) { Text(alnemexText("Schließen")) }
            Button(onClick = onChat, enabled = !isWorking) { Text(alnemexText(WalletV2PaymentRequestText.SendRequest)) }
        }
    }
}
