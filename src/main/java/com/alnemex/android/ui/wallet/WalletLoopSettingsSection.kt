/*
 * Shows the loop feature's settings panel for the given wallet summary inside a column, adding no
 * other content.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.alnemex.android.loop.AlneMexLoopFeature
import com.alnemex.android.wallet.WalletSummary

@Composable
fun ColumnScope.WalletLoopSettingsSection(wallet: WalletSummary) {
    AlneMexLoopFeature.SettingsPanel(summary = wallet)
}
