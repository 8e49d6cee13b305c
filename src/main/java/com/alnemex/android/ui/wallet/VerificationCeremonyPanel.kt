/*
 * Shows a titled approval card with the service domain and request label, and two buttons that
 * share the enabled flag. Confirming compares the active and required wallet addresses at click
 * time, then calls onApproved or sends a localized message to onFailure. Cancelling sends its own
 * localized message to onCancelled.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletSummary

/** What a verification ceremony approves. */
enum class VerificationCeremonyPurpose {
    /**
     * This is the enum's single value, so every ceremony has this purpose.
     */
    DOOR_AUTHORIZATION,
}

/**
 * Asks the user to approve one request for a service with the active account. The request is
 * approved only when the active account is the required one; otherwise onFailure gets the reason.
 */
@Composable
fun VerificationCeremonyPanel(
    requestKind: VerificationCeremonyPurpose,
    activeAccount: WalletSummary,
    requiredAccount: WalletSummary,
    serviceDomain: String,
    requestLabel: String,
    enabled: Boolean,
    title: String,
    instruction: String,
    onApproved: () -> Unit,
    onCancelled: (String) -> Unit,
    onFailure: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold, color = Color.White, style = MaterialTheme.typography.titleSmall)
        Text(instruction, color = Color.White.copy(alpha = 0.68f), style = MaterialTheme.typography.bodySmall)
        // The domain and the request label share one line, joined by a middle dot.
        Text("$serviceDomain \u00b7 $requestLabel", color = Color.White.copy(alpha = 0.68f), style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The address comparison ignores case, so "ABC" and "abc" count as the same wallet.
            // Any other difference sends the wrong-wallet message to onFailure instead of
            // approving.
            Button(
                enabled = enabled,
                onClick = {
                    if (activeAccount.address.equals(requiredAccount.address, ignoreCase = true)) {
                        onApproved()
                    } else {
                        onFailure(alnemexText("Freigabe fehlgeschlagen: falsches Wallet."))
                    }
                },
            ) {
                Text(alnemexText("Bestaetigen"))
            }
            // Cancelling needs no account match and reports through onCancelled with its own
            // message, so the caller can tell it apart from a failure.
            TextButton(enabled = enabled, onClick = { onCancelled(alnemexText("Freigabe abgebrochen.")) }) {
                Text(alnemexText("Abbrechen"))
            }
        }
    }
}
