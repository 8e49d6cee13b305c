/*
 * Splits an outgoing disposal across acquisition lots and prices each part from the lot's unit
 * price, returning a plan or a failure code instead of throwing. select validates the event and
 * lots, orders candidate lots by the chosen method, and checks that the combined remaining amount
 * covers the disposal. It then consumes lots greedily in that order. It sums the acquisition costs
 * and builds a plan that carries every input lot in its updated state. Each validation failure is
 * raised through paymentValuationFail and mapped to a Failure by the catch clauses at the end.
 */
package com.alnemex.android.wallet.ledger

import java.math.BigInteger

object PaymentLotSelector {
    fun select(
        disposalEvent: PaymentLedgerEvent,
        lots: List<AcquisitionLot>,
        method: PaymentLotSelectionMethod,
        outputScale: Int,
        specificLotIds: List<String> = emptyList(),
    ): PaymentLotSelectionResult =
        try {
            // The event must be an accepted, economic, outgoing entry, and the scale must lie
            // between 0 and 18 inclusive; anything else is reported as InvalidRequest before the
            // lots are examined.
            if (
                !disposalEvent.isValid() ||
                disposalEvent.status != PaymentLedgerStatus.Accepted ||
                disposalEvent.intentClass != PaymentLedgerIntentClass.Economic ||
                disposalEvent.direction != PaymentLedgerDirection.Outgoing ||
                outputScale !in 0..18
            ) {
                paymentValuationFail(PaymentValuationFailureCode.InvalidRequest)
            }
            if (lots.isEmpty()) paymentValuationFail(PaymentValuationFailureCode.InsufficientLots)
            // Lot ids must be unique, and every lot must be valid and belong to the same wallet
            // root as the event.
            if (
                lots.map { it.lotId }.toSet().size != lots.size ||
                lots.any { !it.isValid() || it.walletRootId != disposalEvent.walletRootId }
            ) {
                paymentValuationFail(PaymentValuationFailureCode.LotMismatch)
            }
            val quoteCurrency = lots.first().quoteCurrency
            if (lots.any { it.quoteCurrency != quoteCurrency }) {
                paymentValuationFail(PaymentValuationFailureCode.LotMismatch)
            }
            val candidates = when (method) {
                PaymentLotSelectionMethod.Fifo -> {
                    if (specificLotIds.isNotEmpty()) paymentValuationFail(PaymentValuationFailureCode.InvalidRequest)
                    // Ties on acquisition time are broken by lotId ascending, so equal inputs
                    // always produce the same order.
                    lots.sortedWith(compareBy<AcquisitionLot> { it.acquiredAtMillis }.thenBy { it.lotId })
                }
                PaymentLotSelectionMethod.Lifo -> {
                    if (specificLotIds.isNotEmpty()) paymentValuationFail(PaymentValuationFailureCode.InvalidRequest)
                    // Only the time order is reversed here; ties still fall back to lotId
                    // ascending.
                    lots.sortedWith(compareByDescending<AcquisitionLot> { it.acquiredAtMillis }.thenBy { it.lotId })
                }
                PaymentLotSelectionMethod.Specific -> {
                    // The caller's id order becomes the consumption order, so the ids must be
                    // non-empty, free of duplicates and all present among the lots.
                    if (specificLotIds.isEmpty() || specificLotIds.toSet().size != specificLotIds.size) {
                        paymentValuationFail(PaymentValuationFailureCode.LotMismatch)
                    }
                    val byId = lots.associateBy { it.lotId }
                    if (specificLotIds.any { it !in byId }) paymentValuationFail(PaymentValuationFailureCode.LotMismatch)
                    specificLotIds.map { byId.getValue(it) }
                }
            }
            // Running totals longer than 38 digits are rejected as overflow.
            var capacity = BigInteger.ZERO
            candidates.forEach {
                capacity += BigInteger.valueOf(it.remainingSompi)
                if (capacity.toString().length > 38) {
                    paymentValuationFail(PaymentValuationFailureCode.AmountOverflow)
                }
            }
            // Only the candidate lots count toward capacity, which for Specific means only the
            // named lots.
            if (capacity < BigInteger.valueOf(disposalEvent.amountSompi)) {
                paymentValuationFail(PaymentValuationFailureCode.InsufficientLots)
            }

            var remainingAmount = disposalEvent.amountSompi
            // This map is seeded with every lot, so lots that are never consumed, including lots
            // not named under Specific, appear unchanged in updatedLots.
            val remaining = lots.associateBy { it.lotId }.toMutableMap()
            val allocations = mutableListOf<PaymentLotAllocation>()
            for (lot in candidates) {
                if (remainingAmount == 0L) break
                // For example, disposing 150 from lots A=100 and B=80 under Fifo takes 100 from A
                // and 50 from B, leaving B with 30; under Lifo it takes 80 from B, then 70 from A.
                val consumed = minOf(remainingAmount, lot.remainingSompi)
                // A lot with nothing left is skipped so that no zero-amount allocation is
                // recorded.
                if (consumed == 0L) continue
                allocations += PaymentLotAllocation(
                    lotId = lot.lotId,
                    amountSompi = consumed,
                    acquisitionCost = lot.unitPrice.fiatAmount(consumed, outputScale),
                )
                remaining[lot.lotId] = lot.copy(remainingSompi = lot.remainingSompi - consumed)
                remainingAmount -= consumed
            }
            if (remainingAmount != 0L) paymentValuationFail(PaymentValuationFailureCode.InsufficientLots)
            var total = BigInteger.ZERO
            allocations.forEach {
                // The coefficients are added as unscaled integers, and the total is labelled with
                // outputScale below.
                total += BigInteger(it.acquisitionCost.coefficient)
                if (total.toString().length > 38) {
                    paymentValuationFail(PaymentValuationFailureCode.AmountOverflow)
                }
            }
            val provisional = PaymentLotAllocationPlan(
                planId = "",
                walletRootId = disposalEvent.walletRootId,
                disposalEventId = disposalEvent.eventId,
                quoteCurrency = quoteCurrency,
                method = method,
                outputScale = outputScale,
                allocations = allocations,
                totalAcquisitionCost = PaymentExactDecimal(total.toString(), outputScale),
                updatedLots = remaining.values.sortedBy { it.lotId },
            )
            // planId is derived from the provisional plan while its planId field is still empty,
            // and the result is then copied into that field.
            PaymentLotSelectionResult.Selected(
                provisional.copy(planId = PaymentValuationCanonical.planId(provisional))
            )
        } catch (error: PaymentValuationException) {
            PaymentLotSelectionResult.Failure(error.code)
        } catch (error: ArithmeticException) {
            PaymentLotSelectionResult.Failure(PaymentValuationFailureCode.AmountOverflow)
        } catch (error: Exception) {
            PaymentLotSelectionResult.Failure(PaymentValuationFailureCode.InvalidRequest)
        }
}
