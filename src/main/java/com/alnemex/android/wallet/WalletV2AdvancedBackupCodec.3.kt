package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentExactDecimal
import com.alnemex.android.wallet.ledger.PaymentLedgerCanonical
import com.alnemex.android.wallet.ledger.PaymentLotAllocation
import com.alnemex.android.wallet.ledger.PaymentLotAllocationEntity
import com.alnemex.android.wallet.ledger.PaymentLotAllocationPlan
import com.alnemex.android.wallet.ledger.PaymentLotSelectionMethod
import com.alnemex.android.wallet.ledger.PaymentValuationCanonical
import com.alnemex.android.wallet.ledger.PaymentValuationPoint

/**
 * These caps bound memory and the quadratic lookups below on oversized backups.
 */
private const val VALUATION_MAX = 50_000
private const val VALUATION_REVISION_MAX = 100_000
private const val ALLOCATION_MAX = 100_000

object WalletV2AdvancedBackupCodec {
    private fun validatedValuation(
        value: WalletV2PaymentValuationBackup,
        root: String,
        network: String,
        ledger: WalletV2PaymentLedgerBackup,
    ): WalletV2PaymentValuationBackup {
        requireScope(value, root, network)
        require(value.valuations.size <= VALUATION_MAX)
        require(value.revisions.size <= VALUATION_REVISION_MAX)
        require(value.acquisitionLots.size <= VALUATION_MAX)
        require(value.allocationPlans.size <= VALUATION_MAX)
        require(value.allocations.size <= ALLOCATION_MAX)
        val eventIds = ledger.events.mapTo(HashSet()) { it.eventId }
        val valuations = value.valuations.sortedBy { it.valuationId }
        requireUnique(valuations) { it.valuationId }
        requireUnique(valuations) { "${it.eventId}:${it.quoteCurrency}" }
        val revisions = value.revisions.sortedWith(compareBy({ it.valuationId }, { it.revision }))
        requireUnique(revisions) { "${it.valuationId}:${it.revision}" }
        requireUnique(revisions) { it.revisionSha256 }
        val revisionsByValuation = revisions.groupBy { it.valuationId }
        // Revisions for a valuation id that has no valuation are rejected, not dropped.
        require(revisionsByValuation.keys.all { valuationId -> valuations.any { it.valuationId == valuationId } })
        valuations.forEach { valuation ->
            require(valuation.walletRootId == root)
            require(PaymentLedgerCanonical.isHash(valuation.valuationId))
            require(PaymentLedgerCanonical.isHash(valuation.eventId))
            require(valuation.eventId in eventIds)
            require(valuation.createdAtMillis > 0L)
            // The valuation id is derived from root, event and currency, which is why one
            // valuation per event and currency pair is enforced above.
            require(valuation.valuationId == PaymentValuationCanonical.valuationId(root, valuation.eventId, valuation.quoteCurrency))
            val entries = revisionsByValuation[valuation.valuationId].orEmpty()
            require(entries.isNotEmpty())
            // Revisions must be numbered from zero and chained by their previous hash.
            var previous: PaymentValuationPoint? = null
            entries.forEachIndexed { index, entity ->
                require(entity.walletRootId == root)
                require(entity.valuationId == valuation.valuationId)
                require(entity.eventId == valuation.eventId)
                require(entity.quoteCurrency == valuation.quoteCurrency)
                // Revisions are sorted by number first, so requiring revision == index enforces 0,
                // 1, 2… with no gaps or repeats.
                require(entity.revision == index)
                val point = valuationPoint(entity)
                require(point.isValid())
                if (previous == null) require(point.previousRevisionSha256 == null)
                else require(point.previousRevisionSha256 == previous!!.revisionSha256)
                previous = point
            }
            // The header must point at the final chained revision and take its creation time from
            // revision zero.
            require(valuation.latestRevision == entries.lastIndex)
            require(valuation.latestRevisionSha256 == entries.last().revisionSha256)
            require(valuation.createdAtMillis == entries.first().capturedAtMillis)
        }
        val revisionsById = revisions.associateBy { it.revisionSha256 }
        val lots = value.acquisitionLots.sortedBy { it.lotId }
        requireUnique(lots) { it.lotId }
        requireUnique(lots) { "${it.eventId}:${it.quoteCurrency}" }
        lots.forEach { lot ->
            require(lot.walletRootId == root)
            require(acquisitionLot(lot).isValid())
            // A lot must cite an existing revision whose price has the same coefficient and scale,
            // so 150×10⁻² and 15×10⁻¹ do not match.
            val revision = revisionsById[lot.valuationRevisionSha256]
            require(revision != null)
            require(revision.valuationId == lot.valuationId)
            require(revision.eventId == lot.eventId)
            require(revision.quoteCurrency == lot.quoteCurrency)
            require(revision.unitPriceCoefficient == lot.unitPriceCoefficient)
            require(revision.unitPriceScale == lot.unitPriceScale)
        }
        val plans = value.allocationPlans.sortedWith(compareBy({ it.applicationSequence }, { it.planId }))
        requireUnique(plans) { it.planId }
        requireUnique(plans) { it.disposalEventId }
        requireUnique(plans) { it.applicationSequence.toString() }
        // After sorting, sequences must run exactly 1..n with no gaps, so three plans must carry
        // 1, 2 and 3 in some order.
        require(plans.map { it.applicationSequence } == (1L..plans.size.toLong()).toList())
        val allocations = value.allocations.sortedWith(compareBy({ it.planId }, { it.position }))
        requireUnique(allocations) { "${it.planId}:${it.position}" }
        // A lot may appear at most once in a single plan.
        requireUnique(allocations) { "${it.planId}:${it.lotId}" }
        val allocationsByPlan = allocations.groupBy { it.planId }
        require(allocationsByPlan.keys.all { planId -> plans.any { it.planId == planId } })
        val lotsById = lots.associateBy { it.lotId }
        val sequences = plans.associate { it.planId to it.applicationSequence }
        plans.forEach { plan ->
            require(plan.walletRootId == root)
            require(PaymentLedgerCanonical.isHash(plan.planId))
            require(plan.disposalEventId in eventIds)
            require(plan.applicationSequence > 0L)
            require(plan.createdAtMillis > 0L)
            require(plan.outputScale in 0..18)
            require(plan.totalAcquisitionCostScale in 0..18)
            val totalCost = PaymentExactDecimal(plan.totalAcquisitionCostCoefficient, plan.totalAcquisitionCostScale)
            require(totalCost.scale == plan.outputScale)
            val method = PaymentLotSelectionMethod.values().firstOrNull { it.persistedValue == plan.method }
                ?: throw IllegalArgumentException("Unsupported enum value")
            val entries = allocationsByPlan[plan.planId].orEmpty()
            require(entries.isNotEmpty())
            // Positions within a plan must be 0..n-1 with no gaps.
            require(entries.map { it.position } == entries.indices.toList())
            val verifiedLegs = entries.map { entry ->
                require(entry.walletRootId == root)
                require(entry.amountSompi > 0L)
                require(entry.remainingBeforeSompi >= entry.amountSompi)
                require(entry.remainingAfterSompi == entry.remainingBeforeSompi - entry.amountSompi)
                val lot = requireNotNull(lotsById[entry.lotId])
                require(lot.quoteCurrency == plan.quoteCurrency)
                require(entry.remainingBeforeSompi <= lot.amountSompi)
                val cost = PaymentExactDecimal(entry.acquisitionCostCoefficient, entry.acquisitionCostScale)
                require(cost.scale == plan.outputScale)
                // Each leg's cost must equal the lot's unit price times the amount at the plan's
                // output scale, so a stored cost cannot drift from the lot price.
                require(cost == PaymentExactDecimal(lot.unitPriceCoefficient, lot.unitPriceScale).fiatAmount(entry.amountSompi, plan.outputScale))
                PaymentLotAllocation(entry.lotId, entry.amountSompi, cost)
            }
            // The sum of the leg costs must equal the plan's stated total exactly.
            require(exactCostTotal(verifiedLegs.map { it.acquisitionCost }, plan.outputScale) == totalCost)
            val rebuilt = PaymentLotAllocationPlan(
                plan.planId, root, plan.disposalEventId, plan.quoteCurrency, method,
                plan.outputScale, verifiedLegs, totalCost, emptyList(),
            )
            // The plan id must be recomputable from the verified legs, so any altered leg, amount
            // or total changes the id and is rejected.
            require(PaymentValuationCanonical.planId(rebuilt) == plan.planId)
        }
        // Replay each lot's allocations in plan application order to check the running balance.
        val unspentByLot = allocations.groupBy { it.lotId }
        lots.forEach { lot ->
            var expected = lot.amountSompi
            unspentByLot[lot.lotId].orEmpty()
                .sortedWith(compareBy<PaymentLotAllocationEntity>({ sequences.getValue(it.planId) }, { it.position }))
                .forEach { entry ->
                    require(entry.remainingBeforeSompi == expected)
                    require(entry.amountSompi in 1..expected)
                    expected -= entry.amountSompi
                    require(entry.remainingAfterSompi == expected)
                }
            require(expected == lot.remainingSompi)
        }
        // The lists are returned in the sorted order used for validation.
        return WalletV2PaymentValuationBackup(
            1, root, network, valuations,
            revisions, lots, plans, allocations,
        )
    }

}
