package com.alnemex.android.wallet.ledger

/** Page position over acquisition lots, by acquisition time and lot id. */
data class PaymentAcquisitionLotPageCursor(
    val acquiredAtMillis: Long,
    val lotId: String,
)
