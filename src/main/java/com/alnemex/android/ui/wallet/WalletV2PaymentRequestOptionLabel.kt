/*
 * Renders a payment-request lifetime option as one line of small label text, localized by passing
 * the option's labelSource to alnemexText.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.alnemex.android.i18n.alnemexText

@Composable
internal fun WalletV2PaymentRequestOptionLabel(option: WalletV2PaymentRequestLifetime) {
    // A label wider than the available space is cut off with an ellipsis instead of wrapping onto
    // a second line.
    Text(
        text = alnemexText(option.labelSource),
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
