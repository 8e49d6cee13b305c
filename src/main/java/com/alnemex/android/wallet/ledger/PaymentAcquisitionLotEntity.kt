package com.alnemex.android.wallet.ledger

/** Acquisition lot with its original and remaining amount in sompi. */
data class PaymentAcquisitionLotEntity(
    val walletRootId: String,
    val lotId: String,
    val eventId: String,
    val quoteCurrency: String,
    val valuationId: String,
    val valuationRevisionSha256: String,
    val unitPriceCoefficient: String,
    val unitPriceScale: Int,
    val amountSompi: Long,
    val remainingSompi: Long,
    val acquiredAtMillis: Long,
)
