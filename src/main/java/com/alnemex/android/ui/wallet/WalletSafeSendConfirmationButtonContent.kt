/*
 * Draws the inside of the safe-send confirmation button from its phase. While authenticating it
 * shows a small black progress spinner, and otherwise a security or lock icon. Bold localized text
 * follows the spinner or icon. The class holds only the phase, and Content needs a RowScope
 * receiver, so it is called inside a Row.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText

private class WalletSafeSendConfirmationButtonContent(
    private val phase: WalletSafeSendConfirmationPhase,
) {
    @Composable
    fun RowScope.Content() {
        if (phase == WalletSafeSendConfirmationPhase.Authenticating) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.Black,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                if (phase == WalletSafeSendConfirmationPhase.Authorized) {
                    Icons.Filled.Security
                } else {
                    Icons.Filled.Lock
                },
                contentDescription = null,
                modifier = Modifier.size(19.dp),
            )
        }
        Text(
            when (phase) {
                WalletSafeSendConfirmationPhase.Authenticating -> alnemexText("Authentifizierung läuft...")
                WalletSafeSendConfirmationPhase.Authorized -> alnemexText("Zahlung freigegeben.")
                else -> alnemexText("Freigeben")
            },
            modifier = Modifier.padding(start = 9.dp),
            fontWeight = FontWeight.Bold,
        )
    }
}
