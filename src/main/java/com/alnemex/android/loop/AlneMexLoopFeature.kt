package com.alnemex.android.loop

import androidx.compose.runtime.Composable
import com.alnemex.android.wallet.WalletSummary

/**
 * Loop-Funktion ist in diesem Build deaktiviert; das Panel zeichnet nichts.
 */
object AlneMexLoopFeature {
    fun isAvailable(wallet: WalletSummary?): Boolean {
        return false
    }

    @Composable
    fun SettingsPanel(
        summary: WalletSummary?,
    ) {
    }
}
