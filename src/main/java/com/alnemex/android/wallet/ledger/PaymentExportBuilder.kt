/*
 * Builds a tax-style payment export for one wallet root, network and period from ledger events,
 * fiat valuation points and lot allocation plans. `make` checks the feature gate and turns every
 * failure into a result code, while `build` validates the request and every input record before
 * filtering to accepted economic incoming and outgoing events. `build` then walks those events in
 * time order, accumulating counts, sompi totals and exact fiat sums. Depending on the privacy
 * level, it also emits per-transaction rows with optional evidence. Any single inconsistent record
 * aborts the whole export rather than being skipped.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.math.BigInteger

object PaymentExportBuilder {
    /**
     * The same cap applies separately to raw events, raw valuations and raw plans, checked before
     * any per-record work.
     */
    const val maximumEventCount = 10_000
    /**
     * A plan above this many allocations is treated as invalid, which fails the export as
     * inconsistent data.
     */
    const val maximumAllocationCountPerTransaction = 1_000

    /**
     * Never throws for data problems: an unavailable feature yields Disabled, an export exception
     * yields Failure with its own code, and any other exception collapses to
     * Failure(InvalidRequest).
     */
    fun make(
        configuration: WalletV2FeatureConfiguration,
        request: PaymentExportRequest,
        events: List<PaymentLedgerEvent>,
        valuations: List<PaymentValuationPoint>,
        allocationPlans: List<PaymentLotAllocationPlan>,
    ): PaymentExportResult =
        if (!PaymentExportAvailability.isEnabled(configuration, request.network)) {
            // No validation of the request or records happens when the feature is off for the
            // requested network.
            PaymentExportResult.Disabled
        } else {
            try {
                PaymentExportResult.Exported(build(request, events, valuations, allocationPlans))
            } catch (error: PaymentExportException) {
                PaymentExportResult.Failure(error.code)
            } catch (_: Exception) {
                PaymentExportResult.Failure(PaymentExportFailureCode.InvalidRequest)
            }
        }

    /**
     * Validation runs in a fixed order (request, counts, events, valuations, plans) because
     * valuation and plan checks look up the filtered event map built from the events.
     */
    private fun build(
        request: PaymentExportRequest,
        rawEvents: List<PaymentLedgerEvent>,
        rawValuations: List<PaymentValuationPoint>,
        rawPlans: List<PaymentLotAllocationPlan>,
    ): PaymentExportDocument {
        // The period is half-open and must be non-empty, and the export time may not precede its
        // end: start 0, end 1000 and exportedAt 999 is rejected, while exportedAt 1000 passes.
        if (!PaymentLedgerCanonical.isRootId(request.walletRootId) ||
            request.periodStartMillis < 0 ||
            request.periodEndExclusiveMillis <= request.periodStartMillis ||
            request.exportedAtMillis < request.periodEndExclusiveMillis ||
            !PaymentValuationCanonical.isQuoteCurrency(request.quoteCurrency) ||
            request.outputScale !in 0..18
        ) {
            paymentExportFail(PaymentExportFailureCode.InvalidRequest)
        }
        if (rawEvents.size > maximumEventCount ||
            rawValuations.size > maximumEventCount ||
            rawPlans.size > maximumEventCount
        ) paymentExportFail(PaymentExportFailureCode.RecordLimitExceeded)

        // Tracks ids across all raw events, including those filtered out later, so a duplicate id
        // anywhere fails the export.
        val visibleEventIds = HashSet<String>(rawEvents.size)
        for (event in rawEvents) {
            // Every raw event is checked, not only accepted economic ones, so a pending or
            // non-economic event with a bad wallet root, a bad network or a timestamp after the
            // export time still aborts the export.
            if (!event.isValid() ||
                event.walletRootId != request.walletRootId ||
                event.network != request.network ||
                event.occurredAtMillis !in request.periodStartMillis until request.periodEndExclusiveMillis ||
                event.updatedAtMillis > request.exportedAtMillis ||
                event.chainAcceptedAtMillis?.let { it > request.exportedAtMillis } == true ||
                !visibleEventIds.add(event.eventId)
            ) {
                paymentExportFail(PaymentExportFailureCode.InconsistentData)
            }
        }
        // associateBy keeps insertion order, so iterating events.values later visits events by
        // occurredAtMillis with eventId breaking ties. Only accepted economic incoming or outgoing
        // events survive this filter.
        val events = rawEvents
            .filter { event ->
                event.status == PaymentLedgerStatus.Accepted &&
                    event.intentClass == PaymentLedgerIntentClass.Economic &&
                    event.direction in setOf(PaymentLedgerDirection.Incoming, PaymentLedgerDirection.Outgoing)
            }
            .sortedWith(compareBy<PaymentLedgerEvent> { it.occurredAtMillis }.thenBy { it.eventId })
            .associateBy { it.eventId }

        // Keyed by eventId so each kept event has at most one valuation.
        val valuations = LinkedHashMap<String, PaymentValuationPoint>()
        for (valuation in rawValuations) {
            // A valuation pointing at an event that was filtered out, for example a pending one,
            // counts as inconsistent, not ignored. A second valuation for the same event makes put
            // return the earlier one and fails.
            if (!valuation.isValid ||
                valuation.walletRootId != request.walletRootId ||
                valuation.quoteCurrency != request.quoteCurrency ||
                valuation.capturedAtMillis > request.exportedAtMillis ||
                valuation.priceTimestampMillis > request.exportedAtMillis ||
                !events.containsKey(valuation.eventId) ||
                valuations.put(valuation.eventId, valuation) != null
            ) paymentExportFail(PaymentExportFailureCode.InconsistentData)
        }

        // At most one plan per disposal event, and the disposal must be among the kept events.
        val plans = LinkedHashMap<String, PaymentLotAllocationPlan>()
        for (plan in rawPlans) {
            val disposal = events[plan.disposalEventId]
            if (disposal == null ||
                !plan.valid(disposal, request) ||
                plans.put(plan.disposalEventId, plan) != null
            ) paymentExportFail(PaymentExportFailureCode.InconsistentData)
        }

        // Counters and lists are filled in a single pass over the kept events. Valued plus
        // unvalued equals incoming plus outgoing, and allocated plus unallocated equals outgoing,
        // because valid() accepts plans only for outgoing events.
        var incomingCount = 0
        var outgoingCount = 0
        var valuedTransactionCount = 0
        var missingValuationCount = 0
        var acquisitionTransactionCount = 0
        var unmatchedCount = 0
        var incomingAmount = 0L
        var outgoingAmount = 0L
        var feeAmount = 0L
        var incomingValuesMinor = ArrayList<PaymentExactDecimal>()
        var outgoingValuesMinor = ArrayList<PaymentExactDecimal>()
        var acquisitionCostsMinor = ArrayList<PaymentExactDecimal>()
        val summaryTransactions = ArrayList<PaymentExportTransaction>()

        for (event in events.values) {
            when (event.direction) {
                PaymentLedgerDirection.Incoming -> {
                    incomingCount += 1
                    // Sompi totals use checked addition, so a sum past Long range fails with
                    // AmountOverflow instead of wrapping.
                    incomingAmount = add(incomingAmount, event.amountSompi)
                }
                PaymentLedgerDirection.Outgoing -> {
                    outgoingCount += 1
                    outgoingAmount = add(outgoingAmount, event.amountSompi)
                    // Fees count only on outgoing events, and a missing fee adds zero.
                    feeAmount = add(feeAmount, event.paymentNetworkFeeSompi ?: 0L)
                }
                PaymentLedgerDirection.OwnTransfer -> paymentExportFail(PaymentExportFailureCode.InconsistentData)
            }
            val valuation = valuations[event.eventId]
            // The fiat value is computed at the requested output scale. An overflow there becomes
            // the export's AmountOverflow, and any other valuation error becomes InconsistentData.
            val exportedValuation = valuation?.let { point ->
                val fiat = try {
                    point.unitPrice.fiatAmount(event.amountSompi, request.outputScale)
                } catch (error: PaymentValuationException) {
                    if (error.code == PaymentValuationFailureCode.AmountOverflow) {
                        paymentExportFail(PaymentExportFailureCode.AmountOverflow)
                    }
                    paymentExportFail(PaymentExportFailureCode.InconsistentData)
                } catch (_: Exception) {
                    paymentExportFail(PaymentExportFailureCode.InconsistentData)
                }
                valuedTransactionCount += 1
                if (event.direction == PaymentLedgerDirection.Incoming) {
                    incomingValuesMinor.add(fiat)
                } else {
                    outgoingValuesMinor.add(fiat)
                }
                point.exportValuation(fiat, request.privacyLevel == PaymentExportPrivacyLevel.EvidencePackage)
            }
            // Events without a valuation still appear in totals and rows, with a null valuation.
            if (valuation == null) missingValuationCount += 1

            // The plan's declared total cost goes into the summary; valid() has already checked it
            // against the sum of its allocations.
            val plan = plans[event.eventId]?.also {
                acquisitionTransactionCount += 1
                acquisitionCostsMinor.add(it.totalAcquisitionCost)
            }
            val acquisition = plan?.exportAcquisition(
                request.privacyLevel == PaymentExportPrivacyLevel.EvidencePackage,
            )
            // An outgoing event without a plan is reported as unallocated rather than rejected.
            if (event.direction == PaymentLedgerDirection.Outgoing && plan == null) unmatchedCount += 1

            // Summary level emits no transaction rows. Every other level requires each kept event
            // to have a txId and a chain acceptance time, or the export fails.
            if (request.privacyLevel != PaymentExportPrivacyLevel.Summary) {
                val transactionId = event.txId
                    ?: paymentExportFail(PaymentExportFailureCode.InconsistentData)
                val chainAcceptedAtMillis = event.chainAcceptedAtMillis
                    ?: paymentExportFail(PaymentExportFailureCode.InconsistentData)
                summaryTransactions.add(
                    PaymentExportTransaction(
                        txId = transactionId,
                        outputIndex = event.outputIndex,
                        direction = event.direction,
                        classification = event.classification,
                        occurredAtMillis = event.occurredAtMillis,
                        chainAcceptedAtMillis = chainAcceptedAtMillis,
                        amountSompi = event.amountSompi,
                        paymentNetworkFeeSompi = event.paymentNetworkFeeSompi,
                        eventEvidence = if (request.privacyLevel == PaymentExportPrivacyLevel.EvidencePackage) {
                            // Event evidence is attached only at EvidencePackage level.
                            event.exportEvidence()
                        } else {
                            null
                        },
                        valuation = exportedValuation,
                        acquisition = acquisition,
                    )
                )
            }
        }

        // All fiat totals are summed at the request's output scale. An empty list sums to zero at
        // that scale.
        return PaymentExportDocument(
            privacyLevel = request.privacyLevel,
            network = request.network,
            quoteCurrency = request.quoteCurrency,
            periodStartMillis = request.periodStartMillis,
            periodEndExclusiveMillis = request.periodEndExclusiveMillis,
            exportedAtMillis = request.exportedAtMillis,
            outputScale = request.outputScale,
            summary = PaymentExportSummary(
                incomingEventCount = incomingCount,
                outgoingEventCount = outgoingCount,
                valuedEventCount = valuedTransactionCount,
                unvaluedEventCount = missingValuationCount,
                allocatedDisposalCount = acquisitionTransactionCount,
                unallocatedDisposalCount = unmatchedCount,
                incomingAmountSompi = incomingAmount,
                outgoingAmountSompi = outgoingAmount,
                paymentNetworkFeeSompi = feeAmount,
                valuedIncomingFiatTotal = incomingValuesMinor.decimalSum(request.outputScale),
                valuedOutgoingFiatTotal = outgoingValuesMinor.decimalSum(request.outputScale),
                allocatedAcquisitionCostTotal = acquisitionCostsMinor.decimalSum(request.outputScale),
            ),
            transactions = summaryTransactions,
        )
    }

    /**
     * Returns false for a structurally wrong plan, which the caller turns into InconsistentData. A
     * sompi or cost overflow while checking fails the export directly with AmountOverflow.
     */
    private fun PaymentLotAllocationPlan.valid(
        event: PaymentLedgerEvent,
        request: PaymentExportRequest,
    ): Boolean {
        // Plans are accepted only for outgoing disposals whose wallet, currency and scale match
        // the request, with 1 to maximumAllocationCountPerTransaction allocations.
        if (event.direction != PaymentLedgerDirection.Outgoing ||
            walletRootId != request.walletRootId ||
            disposalEventId != event.eventId ||
            quoteCurrency != request.quoteCurrency ||
            outputScale != request.outputScale ||
            allocations.isEmpty() ||
            allocations.size > maximumAllocationCountPerTransaction
        ) {
            return false
        }
        // Each allocation needs a hash-shaped lot id, a positive amount and a cost at exactly the
        // output scale.
        if (!allocations.all { allocation ->
                PaymentLedgerCanonical.isHash(allocation.lotId) &&
                    allocation.amountSompi > 0 &&
                    allocation.acquisitionCost.scale == request.outputScale
            }
        ) {
            return false
        }
        // Lot ids must be distinct, and the stored planId must equal the one recomputed from the
        // plan's contents.
        if (allocations.map { it.lotId }.toSet().size != allocations.size ||
            planId != PaymentValuationCanonical.planId(this)
        ) {
            return false
        }
        // Amount overflow here aborts the whole export rather than rejecting the plan
        val allocatedSompi = allocations.fold(0L) { total, allocation ->
            add(total, allocation.amountSompi)
        }
        // Allocations must cover the disposal exactly: 40 and 60 sompi fit a 100 sompi disposal,
        // while 40 and 50 do not.
        if (allocatedSompi != event.amountSompi) {
            return false
        }
        // The recomputed cost sum must equal totalAcquisitionCost exactly, and any other error
        // while summing only marks the plan invalid.
        return try {
            allocations.map { it.acquisitionCost }
                .exactDecimalSum(request.outputScale) == totalAcquisitionCost
        } catch (error: PaymentValuationException) {
            if (error.code == PaymentValuationFailureCode.AmountOverflow) {
                paymentExportFail(PaymentExportFailureCode.AmountOverflow)
            }
            false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Copies identifying, counterparty and memo fields verbatim, so these appear only in
     * EvidencePackage output.
     */
    private fun PaymentLedgerEvent.exportEvidence(): PaymentExportEventEvidence =
        PaymentExportEventEvidence(
            eventId = eventId,
            intentSha256 = intentSha256,
            paymentRequestId = paymentRequestId,
            origin = origin,
            metadataConfidence = metadataConfidence,
            evidenceKind = evidenceKind,
            evidenceSha256 = evidenceSha256,
            expectedAmountSompi = expectedAmountSompi,
            economicGroupId = economicGroupId,
            settlement = settlement,
            relationship = relationship,
            relatedEventId = relatedEventId,
            counterpartyLabel = counterpartyLabel,
            counterpartyAddress = counterpartyAddress,
            sourceAddress = sourceAddress,
            memo = memo,
            eventRevision = revision,
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
        )

    /**
     * Valuation evidence is added only when includeEvidence is true; the price, fiat value,
     * source, method and price time are always included.
     */
    private fun PaymentValuationPoint.exportValuation(
        fiatValue: PaymentExactDecimal,
        includeEvidence: Boolean,
    ): PaymentExportValuation = PaymentExportValuation(
        unitPrice = unitPrice,
        fiatValue = fiatValue,
        source = source,
        method = method,
        priceTimestampMillis = priceTimestampMillis,
        evidence = if (includeEvidence) {
            PaymentExportValuationEvidence(
                valuationId = valuationId,
                revisionSha256 = revisionSha256,
                sourceReference = sourceReference,
                evidenceSha256 = evidenceSha256,
                originalValue = originalValue,
                capturedAtMillis = capturedAtMillis,
                timeZoneOffsetMinutes = timeZoneOffsetMinutes,
                revision = revision,
                previousRevisionSha256 = previousRevisionSha256,
            )
        } else {
            null
        },
    )

    /**
     * Evidence lists every allocation with its lot and cost. Otherwise only the total, the method
     * and the allocation count are exported.
     */
    private fun PaymentLotAllocationPlan.exportAcquisition(
        includeEvidence: Boolean,
    ): PaymentExportAcquisition =
        PaymentExportAcquisition(
            totalCost = totalAcquisitionCost,
            method = method,
            allocationCount = allocations.size,
            evidence = if (includeEvidence) {
                PaymentExportAcquisitionEvidence(
                    planId = planId,
                    allocations = allocations.map { allocation ->
                        PaymentExportAllocation(
                            lotId = allocation.lotId,
                            amountSompi = allocation.amountSompi,
                            acquisitionCost = allocation.acquisitionCost,
                        )
                    },
                )
            } else {
                null
            },
        )

    /**
     * Maps summing errors to export failures: overflow becomes AmountOverflow, and anything else,
     * such as a scale mismatch, becomes InconsistentData.
     */
    private fun List<PaymentExactDecimal>.decimalSum(scale: Int): PaymentExactDecimal {
        try {
            return exactDecimalSum(scale)
        } catch (error: PaymentValuationException) {
            if (error.code == PaymentValuationFailureCode.AmountOverflow) {
                paymentExportFail(PaymentExportFailureCode.AmountOverflow)
            }
            paymentExportFail(PaymentExportFailureCode.InconsistentData)
        } catch (_: Exception) {
            paymentExportFail(PaymentExportFailureCode.InconsistentData)
        }
    }

    private fun List<PaymentExactDecimal>.exactDecimalSum(scale: Int): PaymentExactDecimal {
        // All values must already share the target scale; no rescaling is done, so one value at
        // scale 2 in a scale 8 list is rejected.
        if (scale !in 0..18 || any { it.scale != scale }) {
            throw PaymentValuationException(PaymentValuationFailureCode.InvalidRequest)
        }
        // Sums the integer coefficients as BigInteger: "12345" plus "655" at scale 2 gives
        // "13000", that is 130.00 at scale 2.
        var total = BigInteger.ZERO
        for (value in this) {
            // The length check runs after each addition and counts a minus sign, so an
            // intermediate total that is too long fails even if later values would shrink it.
            total = total.add(BigInteger(value.coefficient))
            // Running total is limited to 38 characters of decimal text
            if (total.toString().length > 38) {
                throw PaymentValuationException(PaymentValuationFailureCode.AmountOverflow)
            }
        }
        return PaymentExactDecimal(total.toString(), scale)
    }

    /**
     * Math.addExact throws on Long overflow, for example Long.MAX_VALUE plus 1, which becomes the
     * AmountOverflow export failure.
     */
    private fun add(left: Long, right: Long): Long =
        try {
            Math.addExact(left, right)
        } catch (_: ArithmeticException) {
            paymentExportFail(PaymentExportFailureCode.AmountOverflow)
        }

}
