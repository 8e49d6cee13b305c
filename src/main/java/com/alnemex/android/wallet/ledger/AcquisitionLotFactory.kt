/*
 * Builds an acquisition lot from an accepted, economic, incoming ledger event and its matching
 * valuation point. The lot's id is derived from the lot's own content, and every failure is
 * returned as a result rather than thrown.
 */
package com.alnemex.android.wallet.ledger

/** Factory for acquisition lots; callers cannot vary remaining units or cost basis. */
object AcquisitionLotFactory {
    fun create(
        event: PaymentLedgerEvent,
        valuation: PaymentValuationPoint,
    ): AcquisitionLotCreationResult = try {
        // Any field that does not match the event, such as another wallet root or event id,
        // rejects the pair as LotMismatch.
        if (
            !event.isValid() ||
            event.status != PaymentLedgerStatus.Accepted ||
            event.intentClass != PaymentLedgerIntentClass.Economic ||
            event.direction != PaymentLedgerDirection.Incoming ||
            !valuation.isValid ||
            valuation.walletRootId != event.walletRootId ||
            valuation.eventId != event.eventId
        ) {
            paymentValuationFail(PaymentValuationFailureCode.LotMismatch)
        }
        // The lot id starts empty and is filled in from PaymentValuationCanonical.lotId once the
        // other fields are set. Remaining units start equal to the full amount, so a new lot is
        // wholly unconsumed.
        val lot = AcquisitionLot(
            lotId = "",
            walletRootId = event.walletRootId,
            eventId = event.eventId,
            quoteCurrency = valuation.quoteCurrency,
            valuationId = valuation.valuationId,
            valuationRevisionSha256 = valuation.revisionSha256,
            unitPrice = valuation.unitPrice,
            amountSompi = event.amountSompi,
            remainingSompi = event.amountSompi,
            acquiredAtMillis = event.occurredAtMillis,
        )
        val identified = lot.copy(lotId = PaymentValuationCanonical.lotId(lot))
        if (!identified.isValid()) paymentValuationFail(PaymentValuationFailureCode.InvalidRequest)
        AcquisitionLotCreationResult.Created(identified)
    } catch (exception: PaymentValuationException) {
        AcquisitionLotCreationResult.Failure(exception.code)
    } catch (_: Exception) {
        AcquisitionLotCreationResult.Failure(PaymentValuationFailureCode.InvalidRequest)
    }
}
