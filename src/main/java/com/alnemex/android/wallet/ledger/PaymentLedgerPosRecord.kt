/*
 * Holds an invoice, its safe-send record and the transaction's observed time.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.pos.PaymentInvoiceRecord

data class PaymentLedgerPosRecord(
    val invoice: PaymentInvoiceRecord,
    val safeSend: PaymentLedgerSafeSendRecord,
    val transactionObservedAtMillis: Long,
)
