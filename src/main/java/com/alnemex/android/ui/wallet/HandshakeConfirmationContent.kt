/*
 * Renders an inline prompt for a Kasia handshake with a title, a cost warning and two buttons. It
 * keeps no state of its own. Each button only sets one of the two caller-owned MutableState flags
 * to true, and the caller reacts to that change.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.alnemex.android.i18n.alnemexText

/**
 * Both flags belong to the caller. This composable only ever writes true and never resets either
 * flag, so the caller has to clear them.
 */
@Composable
internal fun HandshakeConfirmationContent(
    addressOnlyHandshakeOfferDismissed: MutableState<Boolean>,
    showHandshakeConfirmation: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
            // Warnhinweis zu den Kosten eines Handshakes vor dem Senden.
            Text(
                alnemexText("Kasia-Handshake senden?"),
                color = Color.White,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                alnemexText("Ein Handshake ist eine kryptografische Kontaktanfrage des Kasia-Protokolls und kein Winken. Das Senden kostet ca. 0,201 KAS. Diese KAS kommen unter Umstaenden nicht zurueck."),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
            // Spacing with Alignment.End groups both buttons at the right edge, 8 dp apart, with
            // the decline button first.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                TextButton(onClick = {
                    addressOnlyHandshakeOfferDismissed.value = true
                }) {
                    Text(alnemexText("Ablehnen"))
                }
                // This button sends nothing itself. It only flips the flag that the caller
                // observes to go on with the handshake.
                TextButton(onClick = { showHandshakeConfirmation.value = true }) {
                    Text(alnemexText("Handshake senden"))
                }
            }
    }
}
