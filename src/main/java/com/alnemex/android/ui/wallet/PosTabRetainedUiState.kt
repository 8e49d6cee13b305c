/*
 * Keeps the POS tab's state in Compose mutable states, so readers recompose when a value changes.
 * The link text starts from the constructor argument and every invoice slot starts empty.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pos.PaymentInvoiceRecord

internal class PosTabRetainedUiState(initialLinkText: String) {
    val linkText: MutableState<String> = mutableStateOf(initialLinkText)
    val invoice = mutableStateOf<PaymentInvoiceRecord?>(null)
    val invoiceSourceLabel: MutableState<String> = mutableStateOf(alnemexText("Manuell"))
    /**
     * Status starts set only when the initial link text is non-blank, and otherwise stays null.
     */
    val status = mutableStateOf(initialLinkText.takeIf { it.isNotBlank() }?.let { alnemexText("POS-Rechnung erkannt") })
    val pendingPaymentInvoice = mutableStateOf<PaymentInvoiceRecord?>(null)
    val activePaymentOverlayInvoice = mutableStateOf<PaymentInvoiceRecord?>(null)
}
