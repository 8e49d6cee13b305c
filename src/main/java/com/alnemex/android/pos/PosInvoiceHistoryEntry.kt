/*
 * An immutable snapshot of a POS invoice as kept in local history, with the amount in sompi and
 * the fiat and rate texts already formatted.
 */
package com.alnemex.android.pos

import com.alnemex.android.i18n.alnemexText

data class PosInvoiceHistoryEntry(
    val invoiceId: String,
    val title: String,
    val merchantDisplayName: String,
    val amountSompi: ULong,
    val status: String,
    val network: String,
    val transactionId: String?,
    val documentOriginalFilename: String? = null,
    val documentPublicUrl: String? = null,
    val fiatSummary: String? = null,
    val exchangeRateSummary: String? = null,
    val paidAt: String? = null,
    val paidByAddress: String? = null,
    val updatedAtMillis: Long
) {
    /**
     * A blank title falls back to a localized default label.
     */
    val effectiveTitle: String
        get() = title.ifBlank { alnemexText("POS-Rechnung") }
}
