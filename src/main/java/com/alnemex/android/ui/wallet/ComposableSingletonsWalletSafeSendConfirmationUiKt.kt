/*
 * Holds one white, described close icon as a shared singleton lambda for the safe-send
 * confirmation UI, created once and reused.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.alnemex.android.i18n.alnemexText

internal object `ComposableSingletons$WalletSafeSendConfirmationUiKt` {
    internal val lambda_1: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Filled.Close,
            alnemexText("Abbrechen"),
            tint = Color.White,
        )
    }
}
