/*
 * Only the address string of a WalletReadOnlyAddress is shown; its account, chain and index are
 * not displayed. The text uses the small body style in the theme's on-surface-variant color.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.alnemex.android.wallet.WalletReadOnlyAddress

/**
 * Renders a revealed compartment address as a monospace text line.
 */
@Composable
internal fun WalletV2ReadOnlyCompartmentAddressText(address: WalletReadOnlyAddress) {
    Text(
        text = address.address,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = FontFamily.Monospace,
    )
}
