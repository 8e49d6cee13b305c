/*
 * Shows the action label for a saved wallet row: "Aktiv" when the wallet is active, otherwise
 * "Anmelden", passed through alnemexText.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.alnemex.android.i18n.alnemexText

internal class SavedWalletRowActionLabel(private val isActive: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(alnemexText(if (isActive) "Aktiv" else "Anmelden"))
    }
}
