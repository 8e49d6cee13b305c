/*
 * Describes one acquisition lot: an amount in sompi bought at a unit price in a quote currency,
 * plus how much of it remains. isValid checks each field's canonical form and range, and requires
 * lotId to equal the id PaymentValuationCanonical derives from the lot itself.
 */
package com.alnemex.android.wallet.ledger

data class AcquisitionLot(
    val lotId: String,
    val walletRootId: String,
    val eventId: String,
    val quoteCurrency: String,
    val valuationId: String,
    val valuationRevisionSha256: String,
    val unitPrice: PaymentExactDecimal,
    val amountSompi: Long,
    val remainingSompi: Long,
    val acquiredAtMillis: Long,
) {
    /**
     * If amountSompi is 1000, remainingSompi may be anything from 0 to 1000, while 1001 or -1
     * fails. Because lotId is recomputed from this lot, a copy with changed fields can fail unless
     * its lotId is updated too.
     */
    fun isValid(): Boolean =
        PaymentLedgerCanonical.isRootId(walletRootId) &&
            PaymentLedgerCanonical.isHash(eventId) &&
            PaymentValuationCanonical.isQuoteCurrency(quoteCurrency) &&
            PaymentLedgerCanonical.isHash(valuationId) &&
            PaymentLedgerCanonical.isHash(valuationRevisionSha256) &&
            unitPrice.coefficient != "0" &&
            amountSompi > 0L &&
            remainingSompi in 0L..amountSompi &&
            acquiredAtMillis > 0L &&
            lotId == PaymentValuationCanonical.lotId(this)
}
