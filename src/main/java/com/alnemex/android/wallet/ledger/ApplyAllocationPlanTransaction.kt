/*
 * Applies a validated allocation plan to the stored payment lots and returns the plan as stored.
 * An exact replay of a stored plan returns early; otherwise every lot named in the request is
 * loaded and each allocation is checked against its lot's price and balance. Lot balances, plan
 * and allocation rows are written only after every check passes, and the plan is then read back.
 * Each failure goes through storeFail, so writes made before a failure rely on an enclosing
 * transaction to be undone.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.ledger.PaymentValuationStoreFailure.AmountOverflow
import com.alnemex.android.wallet.ledger.PaymentValuationStoreFailure.InvalidState
import com.alnemex.android.wallet.ledger.PaymentValuationStoreFailure.NotFound
import com.alnemex.android.wallet.ledger.PaymentValuationStoreFailure.StorageConflict

internal suspend fun PaymentValuationStore.applyAllocationPlanTransaction(
    plan: PaymentLotAllocationPlan,
    request: ValidatedPlanRequest,
    createdAtMillis: Long,
): StoredPaymentLotAllocationPlan {
    // Exact replays are accepted. A different plan may not reuse the disposal
    // or plan identity.
    val existingPlan = dao.plan(plan.walletRootId, plan.planId)
    // A stored plan with this id is returned only when it matches this call exactly, including
    // createdAtMillis, and no lots are touched on that path.
    if (existingPlan != null) {
        val stored = validatedStoredPlan(existingPlan)
        if (!stored.isExactReplay(plan, createdAtMillis)) storeFail(StorageConflict)
        return stored
    }
    // No replay reached this point, so any plan already recorded for this disposal event has a
    // different plan id.
    if (dao.planForDisposal(plan.walletRootId, plan.disposalEventId) != null) {
        storeFail(StorageConflict)
    }

    // Every lot the request updates is loaded, not only allocated ones, and a missing lot fails
    // with NotFound.
    val lotsById = request.updatedLotsById.mapValues { (lotId, _) ->
        validatedLot(dao.lot(plan.walletRootId, lotId) ?: storeFail(NotFound))
    }

    // Every updated lot must keep the basis of the stored lot.
    request.updatedLotsById.forEach { (lotId, updated) ->
        if (!lotsById.getValue(lotId).hasSameBasis(updated)) storeFail(StorageConflict)
    }

    // The list index becomes each allocation row's position, keeping the plan's order.
    val allocationEntities = plan.allocations.mapIndexed { index, allocation ->
        val lot = lotsById[allocation.lotId] ?: storeFail(NotFound)
        if (lot.walletRootId != plan.walletRootId || lot.quoteCurrency != plan.quoteCurrency) {
            storeFail(StorageConflict)
        }
        // The cost must equal the lot's unit price applied to the amount at the plan's output
        // scale, and the amount may not exceed the lot's balance.
        val exactCost = lot.unitPrice.fiatAmount(allocation.amountSompi, plan.outputScale)
        if (allocation.acquisitionCost != exactCost || allocation.amountSompi > lot.remainingSompi) {
            storeFail(StorageConflict)
        }
        // Example: a lot holding 500 sompi with an allocation of 200 leaves 300, and the request's
        // updated lot must state exactly 300.
        val after = lot.remainingSompi - allocation.amountSompi
        if (request.updatedLotsById.getValue(allocation.lotId).remainingSompi != after) {
            storeFail(StorageConflict)
        }
        PaymentLotAllocationEntity(
            plan.walletRootId,
            plan.planId,
            index,
            allocation.lotId,
            allocation.amountSompi,
            allocation.acquisitionCost.coefficient,
            allocation.acquisitionCost.scale,
            lot.remainingSompi,
            after,
        )
    }

    // Updated lots that the plan does not allocate from must match the stored lots.
    request.updatedLotsById.forEach { (lotId, expected) ->
        if (lotId !in request.allocatedLotIds &&
            lotsById.getValue(lotId) != expected
        ) {
            storeFail(StorageConflict)
        }
    }

    val maximumSequence = dao.maximumApplicationSequence(plan.walletRootId)
    // With no earlier plan for the wallet the sequence starts at 1, and a maximum of
    // Long.MAX_VALUE makes addExact throw, reported as AmountOverflow.
    val applicationSequence = try {
        Math.addExact(maximumSequence ?: 0L, 1L)
    } catch (exception: ArithmeticException) {
        throw PaymentValuationStoreException(AmountOverflow, exception)
    }
    // A stored maximum of -5 would give -4, so non-positive results are rejected too.
    if (applicationSequence <= 0L) storeFail(AmountOverflow)

    // Compare-and-set all touched lots before writing the plan.
    allocationEntities.forEach { allocation ->
        if (dao.compareAndSetLotRemaining(
                allocation.walletRootId,
                allocation.lotId,
                allocation.remainingBeforeSompi,
                allocation.remainingAfterSompi,
            ) != 1) storeFail(StorageConflict)
    }
    // These rows are written only after each compare-and-set above changed exactly one lot row.
    dao.insertPlan(plan.toEntity(createdAtMillis, applicationSequence))
    dao.insertAllocations(allocationEntities)

    // A read-back that differs from the request or carries another sequence is InvalidState, not a
    // conflict.
    val inserted = dao.plan(plan.walletRootId, plan.planId)
        ?.let { validatedStoredPlan(it) }
        ?: storeFail(InvalidState)
    if (!inserted.isExactReplay(plan, createdAtMillis) ||
        inserted.applicationSequence != applicationSequence
    ) {
        storeFail(InvalidState)
    }
    return inserted
}
