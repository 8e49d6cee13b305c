/*
 * Checks a payment export document for internal consistency and then renders it as UTF-8 JSON or
 * CSV. Inconsistent input fails with InconsistentData, and encoded output over the size cap fails
 * with EncodedSizeExceeded, both as a PaymentExportException. encode first runs isValid, which
 * checks the document-level ranges. Unless the privacy level is Summary, isValid then rebuilds
 * every summary total from the transactions and checks each transaction with its valuation,
 * acquisition and event evidence. The privacy level decides the output: Summary emits only
 * metadata and summary, EvidencePackage requires and emits evidence on every transaction,
 * valuation and acquisition, and any other level emits transactions with no evidence. JSON is
 * assembled by hand from pre-rendered fragments, and CSV uses one fixed column list for a header,
 * one summary row and one row per transaction.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork
import java.math.BigInteger

object PaymentExportCodec {
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, compared with the UTF-8 byte count after the whole text
     * has been built, so an oversized export is fully rendered before it is rejected.
     */
    const val maximumEncodedBytes = 8 * 1024 * 1024

    /**
     * Validation runs before any text is produced, so neither renderer ever sees a document that
     * failed isValid.
     */
    fun encode(document: PaymentExportDocument, format: PaymentExportFormat): ByteArray {
        if (!isValid(document)) codecFail(PaymentExportFailureCode.InconsistentData)
        val text = when (format) {
            PaymentExportFormat.Json -> json(document)
            PaymentExportFormat.Csv -> csv(document)
        }
        // The limit is checked against bytes, not characters, so a memo of non-ASCII text uses up
        // the cap faster than its length suggests.
        return text.toByteArray(Charsets.UTF_8)
            .also { if (it.size > maximumEncodedBytes) codecFail(PaymentExportFailureCode.EncodedSizeExceeded) }
    }

    /**
     * Returns false instead of throwing; encode turns any false into the InconsistentData failure.
     */
    private fun isValid(document: PaymentExportDocument): Boolean {
        val summary = document.summary
        // Summed as Long so two large Int counts cannot wrap before the 10,000 comparison; for
        // example 2,000,000,000 + 2,000,000,000 would go negative as Int.
        val eventTotal = summary.incomingEventCount.toLong() + summary.outgoingEventCount
        // The period is half-open, starting at periodStartMillis and ending before
        // periodEndExclusiveMillis, and the export time may not fall before its end. Valued plus
        // unvalued must equal the event total, allocated plus unallocated must equal the outgoing
        // count, and the three summary fiat totals must carry exactly outputScale.
        if (!PaymentValuationCanonical.isQuoteCurrency(document.quoteCurrency) ||
            document.periodStartMillis < 0 || document.periodEndExclusiveMillis <= document.periodStartMillis ||
            document.exportedAtMillis < document.periodEndExclusiveMillis ||
            document.outputScale !in 0..18 || summary.incomingEventCount < 0 || summary.outgoingEventCount < 0 ||
            summary.valuedEventCount < 0 || summary.unvaluedEventCount < 0 ||
            summary.allocatedDisposalCount < 0 || summary.unallocatedDisposalCount < 0 ||
            summary.incomingAmountSompi < 0 || summary.outgoingAmountSompi < 0 ||
            summary.paymentNetworkFeeSompi < 0 || eventTotal > 10_000 ||
            summary.valuedEventCount.toLong() + summary.unvaluedEventCount != eventTotal ||
            summary.allocatedDisposalCount.toLong() + summary.unallocatedDisposalCount != summary.outgoingEventCount.toLong() ||
            summary.valuedIncomingFiatTotal.scale != document.outputScale ||
            summary.valuedOutgoingFiatTotal.scale != document.outputScale ||
            summary.allocatedAcquisitionCostTotal.scale != document.outputScale ||
            document.transactions.size > 10_000
        ) return false
        // At Summary level the transaction list must be empty and the summary is not checked
        // against anything beyond the ranges above.
        if (document.privacyLevel == PaymentExportPrivacyLevel.Summary) return document.transactions.isEmpty()
        // At every other level there must be one transaction per counted event, and the summary
        // must equal the totals recomputed from them. This runs before the per-transaction checks
        // below.
        if (document.transactions.size.toLong() != eventTotal || !summaryMatchesTransactions(document)) return false
        return document.transactions.all { transaction ->
            val fee = transaction.paymentNetworkFeeSompi
            val outputIndex = transaction.outputIndex
            val valuation = transaction.valuation
            val acquisition = transaction.acquisition
            val eventEvidence = transaction.eventEvidence
            // Event evidence must be present exactly when the level is EvidencePackage and absent
            // at every other level.
            val evidenceAllowed =
                document.privacyLevel == PaymentExportPrivacyLevel.EvidencePackage
            // Direction must be Incoming or Outgoing, and occurrence must fall in the period.
            // Chain acceptance must lie between occurrence and export, and the amount must be
            // positive. A fee is either null or positive and is always null on Incoming, and a
            // present output index lies in 0..1,000,000.
            PaymentLedgerCanonical.isHash(transaction.txId) &&
                (transaction.direction == PaymentLedgerDirection.Incoming || transaction.direction == PaymentLedgerDirection.Outgoing) &&
                transaction.occurredAtMillis >= document.periodStartMillis &&
                transaction.occurredAtMillis < document.periodEndExclusiveMillis &&
                transaction.chainAcceptedAtMillis >= transaction.occurredAtMillis &&
                transaction.chainAcceptedAtMillis <= document.exportedAtMillis &&
                transaction.amountSompi > 0 && (fee == null || fee > 0) &&
                (transaction.direction != PaymentLedgerDirection.Incoming || fee == null) &&
                (outputIndex == null || outputIndex in 0..1_000_000) &&
                (valuation == null || valuationIsValid(valuation, transaction, document)) &&
                (acquisition == null || acquisitionIsValid(acquisition, transaction, document)) &&
                (eventEvidence != null) == evidenceAllowed &&
                (eventEvidence == null || eventEvidenceIsValid(
                    eventEvidence,
                    transaction,
                    document.network,
                    document.exportedAtMillis
                ))
        }
    }

    /**
     * Ids and digests must be hash-format. Origin, confidence and kind must form a valid Economic
     * source, and the classification must suit the direction. A present expected amount must be
     * positive and is null exactly when settlement is NotApplicable, so NotApplicable with 500
     * expected fails. Free text is capped at 128 chars for the label and 1024 for the memo,
     * addresses are checked against the document's network, and the creation time must fall on or
     * after occurrence.
     */
    private fun eventEvidenceIsValid(
        evidence: PaymentExportEventEvidence,
        transaction: PaymentExportTransaction,
        network: KaspaNetwork,
        exportedAtMillis: Long
    ) = PaymentLedgerCanonical.isHash(evidence.eventId) &&
        PaymentLedgerCanonical.isHash(evidence.intentSha256) &&
        (evidence.paymentRequestId == null ||
            PaymentLedgerCanonical.isPaymentRequestId(evidence.paymentRequestId)) &&
        PaymentLedgerCanonical.isHash(evidence.evidenceSha256) &&
        PaymentLedgerCanonical.isHash(evidence.economicGroupId) &&
        PaymentLedgerCanonical.sourceIsValid(
            PaymentLedgerIntentClass.Economic,
            evidence.origin,
            evidence.metadataConfidence,
            evidence.evidenceKind
        ) &&
        PaymentLedgerCanonical.classificationIsValid(
            PaymentLedgerIntentClass.Economic,
            transaction.direction,
            transaction.classification
        ) &&
        (evidence.expectedAmountSompi == null || evidence.expectedAmountSompi > 0) &&
        (evidence.expectedAmountSompi == null) ==
        (evidence.settlement == PaymentLedgerSettlement.NotApplicable) &&
        PaymentLedgerCanonical.relationshipIsValid(
            transaction.classification,
            evidence.relationship,
            evidence.relatedEventId
        ) &&
        PaymentLedgerCanonical.isOptionalText(evidence.counterpartyLabel, 128) &&
        PaymentLedgerCanonical.isOptionalAddress(evidence.counterpartyAddress, network) &&
        PaymentLedgerCanonical.isOptionalAddress(evidence.sourceAddress, network) &&
        PaymentLedgerCanonical.isOptionalText(evidence.memo, 1024) && evidence.eventRevision >= 0 &&
        evidence.createdAtMillis >= transaction.occurredAtMillis &&
        evidence.updatedAtMillis >= evidence.createdAtMillis &&
        evidence.updatedAtMillis <= exportedAtMillis

    /**
     * Rejects a unit price whose coefficient string is exactly "0" and a fiat value not at
     * outputScale. It requires a valid source and method pairing and a price time in the range 1
     * through exportedAtMillis. Valuation evidence follows the same presence rule as event
     * evidence.
     */
    private fun valuationIsValid(
        valuation: PaymentExportValuation,
        transaction: PaymentExportTransaction,
        document: PaymentExportDocument
    ): Boolean {
        if (valuation.unitPrice.coefficient == "0" ||
            valuation.fiatValue.scale != document.outputScale ||
            !PaymentValuationCanonical.sourceMethodIsValid(valuation.source, valuation.method) ||
            valuation.priceTimestampMillis <= 0 ||
            valuation.priceTimestampMillis > document.exportedAtMillis ||
            (valuation.evidence != null) !=
            (document.privacyLevel == PaymentExportPrivacyLevel.EvidencePackage)
        ) return false
        // Without evidence the checks above are all that apply.
        val evidence = valuation.evidence ?: return true
        // The PriceProvider-and-null test binds tighter than the surrounding ||, so it rejects
        // only a provider price with no source reference. Capture time may not precede the price
        // time or the occurrence, or follow the export. The offset lies within ±840 minutes (±14
        // hours). Revision 0 must have no previous digest, and any later revision must have one.
        // The safe call yields null when no previous digest exists, so the final == false trips
        // only on a present, malformed digest.
        if (!PaymentLedgerCanonical.isHash(evidence.valuationId) ||
            !PaymentLedgerCanonical.isHash(evidence.revisionSha256) ||
            !PaymentLedgerCanonical.isOptionalText(evidence.sourceReference, 256) ||
            valuation.source == PaymentValuationSource.PriceProvider &&
            evidence.sourceReference == null ||
            !PaymentLedgerCanonical.isHash(evidence.evidenceSha256) ||
            !PaymentValuationCanonical.isRequiredText(evidence.originalValue, 256) ||
            evidence.capturedAtMillis < valuation.priceTimestampMillis ||
            evidence.capturedAtMillis < transaction.occurredAtMillis ||
            evidence.capturedAtMillis > document.exportedAtMillis ||
            evidence.timeZoneOffsetMinutes !in -840..840 ||
            evidence.revision < 0 ||
            (evidence.revision == 0) != (evidence.previousRevisionSha256 == null) ||
            evidence.previousRevisionSha256?.let(PaymentLedgerCanonical::isHash) == false
        ) return false
        return true
    }

    /**
     * Only Outgoing transactions may carry an acquisition, with 1 to 1,000 allocations and a total
     * cost at outputScale.
     */
    private fun acquisitionIsValid(
        acquisition: PaymentExportAcquisition,
        transaction: PaymentExportTransaction,
        document: PaymentExportDocument
    ): Boolean {
        if (transaction.direction != PaymentLedgerDirection.Outgoing ||
            acquisition.totalCost.scale != document.outputScale ||
            acquisition.allocationCount !in 1..1_000 ||
            (acquisition.evidence != null) !=
            (document.privacyLevel == PaymentExportPrivacyLevel.EvidencePackage)
        ) return false
        val evidence = acquisition.evidence ?: return true
        // The evidence must list exactly allocationCount allocations with distinct lot ids,
        // compared through set size. Each allocation needs a hash-format lot id, a positive amount
        // and a cost at outputScale.
        if (!PaymentLedgerCanonical.isHash(evidence.planId) ||
            evidence.allocations.size != acquisition.allocationCount ||
            evidence.allocations.map { it.lotId }.toSet().size != evidence.allocations.size ||
            evidence.allocations.any { allocation ->
                !PaymentLedgerCanonical.isHash(allocation.lotId) ||
                    allocation.amountSompi <= 0 ||
                    allocation.acquisitionCost.scale != document.outputScale
            }
        ) return false
        // fold is inline, so the return false in the lambda leaves acquisitionIsValid at once when
        // the running sum would overflow.
        val allocatedAmount = evidence.allocations.fold(0L) { sum, allocation ->
            adding(sum, allocation.amountSompi) ?: return false
        }
        // Allocations must cover the disposed amount exactly. For an amount of 1,000, allocations
        // of 300 and 700 pass, while 300 and 600 fail.
        if (allocatedAmount != transaction.amountSompi) return false
        // A null sum, from overflow or mixed scale, never equals the non-null totalCost, so it
        // fails here too.
        return exactDecimalSum(
            evidence.allocations.map { it.acquisitionCost },
            document.outputScale
        ) == acquisition.totalCost
    }

    /**
     * Rebuilds every summary field in one pass over the transactions, and any sompi overflow
     * returns false at once.
     */
    private fun summaryMatchesTransactions(document: PaymentExportDocument): Boolean {
        var incomingCount = 0
        var outgoingCount = 0
        var valuedCount = 0
        var allocatedCount = 0
        var incomingSompi = 0L
        var outgoingSompi = 0L
        var feeSompi = 0L
        val incomingValuations = mutableListOf<PaymentExactDecimal>()
        val outgoingValuations = mutableListOf<PaymentExactDecimal>()
        val acquisitionCosts = mutableListOf<PaymentExactDecimal>()
        // forEach is inline, so each return false in this body exits summaryMatchesTransactions,
        // not just the lambda.
        document.transactions.forEach { transaction ->
            if (transaction.direction == PaymentLedgerDirection.Incoming) {
                incomingCount += 1
                // adding returns null on overflow, and the elvis turns that into a rejection of
                // the whole document.
                incomingSompi = adding(incomingSompi, transaction.amountSompi) ?: return false
            } else {
                // Any direction other than Incoming lands in this branch. The direction check that
                // rejects other values runs only after this method.
                outgoingCount += 1
                outgoingSompi = adding(outgoingSompi, transaction.amountSompi) ?: return false
                // A null fee counts as zero, and Incoming transactions add nothing to the fee
                // total.
                feeSompi = adding(feeSompi, transaction.paymentNetworkFeeSompi ?: 0) ?: return false
            }
            // Any transaction with a valuation counts as valued, and its fiat value joins the list
            // for its direction.
            transaction.valuation?.let { valuation ->
                valuedCount += 1
                if (transaction.direction == PaymentLedgerDirection.Incoming) {
                    incomingValuations += valuation.fiatValue
                } else {
                    outgoingValuations += valuation.fiatValue
                }
            }
            // An acquisition on a non-Outgoing transaction fails the whole document here.
            transaction.acquisition?.let { acquisition ->
                if (transaction.direction != PaymentLedgerDirection.Outgoing) return false
                allocatedCount += 1
                acquisitionCosts += acquisition.totalCost
            }
        }
        val summary = document.summary
        // Unvalued is derived as transaction count minus valued, and unallocated as outgoing minus
        // allocated. The three fiat totals must match exact sums at outputScale, and a null sum
        // never matches.
        return summary.incomingEventCount == incomingCount &&
            summary.outgoingEventCount == outgoingCount &&
            summary.valuedEventCount == valuedCount &&
            summary.unvaluedEventCount == document.transactions.size - valuedCount &&
            summary.allocatedDisposalCount == allocatedCount &&
            summary.unallocatedDisposalCount == outgoingCount - allocatedCount &&
            summary.incomingAmountSompi == incomingSompi &&
            summary.outgoingAmountSompi == outgoingSompi &&
            summary.paymentNetworkFeeSompi == feeSompi &&
            summary.valuedIncomingFiatTotal == exactDecimalSum(
                incomingValuations,
                document.outputScale
            ) &&
            summary.valuedOutgoingFiatTotal == exactDecimalSum(
                outgoingValuations,
                document.outputScale
            ) &&
            summary.allocatedAcquisitionCostTotal == exactDecimalSum(
                acquisitionCosts,
                document.outputScale
            )
    }

    /**
     * Adds coefficients as BigInteger at one fixed scale. It returns null when the scale is
     * outside 0..18, any value has another scale, the running total passes 38 characters, or the
     * constructor throws. An empty list builds a total from "0" at the given scale.
     */
    private fun exactDecimalSum(
        values: List<PaymentExactDecimal>,
        scale: Int
    ): PaymentExactDecimal? {
        if (scale !in 0..18) return null
        if (values.any { it.scale != scale }) return null
        var total = BigInteger.ZERO
        values.forEach {
            // Adding the raw coefficients is exact because every value has already been checked to
            // share one scale.
            total += BigInteger(it.coefficient)
            // The length test runs after each addition on the decimal string, so a minus sign
            // counts toward the 38. 10^38, which has 39 digits, returns null.
            if (total.toString().length > 38) return null
        }
        return runCatching { PaymentExactDecimal(total.toString(), scale) }.getOrNull()
    }

    /**
     * Only non-negative operands are accepted. The bound is tested before adding, so the sum never
     * wraps: Long.MAX_VALUE - 5 plus 10 gives null.
     */
    private fun adding(left: Long, right: Long): Long? {
        if (left < 0 || right < 0 || left > Long.MAX_VALUE - right) return null
        return left + right
    }

    /**
     * The top-level object keeps a fixed order: metadata fields, then summary, then the
     * transactions array, which is left out at Summary level.
     */
    private fun json(document: PaymentExportDocument): String {
        val sections = buildList {
            add("summary" to summaryJson(document.summary))
            if (document.privacyLevel != PaymentExportPrivacyLevel.Summary) {
                add(
                    "transactions" to document.transactions.joinToString(
                        separator = ",",
                        prefix = "[",
                        postfix = "]"
                    ) { transactionJson(it) }
                )
            }
        }
        // List concatenation keeps metadata ahead of the summary and transactions sections.
        return jsonObject(metadataJson(document) + sections)
    }

    /**
     * Values are already JSON fragments: strings go through quoted and numbers stay bare. network
     * is the lowercased enum name.
     */
    private fun metadataJson(document: PaymentExportDocument) =
        listOf(
            "schema" to quoted("alnemex_private_payment_export"),
            "version" to "1",
            "privacy_level" to quoted(document.privacyLevel.persistedValue),
            "network" to quoted(document.network.name.lowercase()),
            "asset" to quoted("KAS"),
            "quote_currency" to quoted(document.quoteCurrency),
            "period_start_millis" to document.periodStartMillis.toString(),
            "period_end_exclusive_millis" to document.periodEndExclusiveMillis.toString(),
            "exported_at_millis" to document.exportedAtMillis.toString(),
            "output_scale" to document.outputScale.toString()
        )

    /**
     * Counts are bare JSON numbers. Sompi totals and decimals are quoted strings, so a reader that
     * parses JSON numbers as doubles does not round them.
     */
    private fun summaryJson(summary: PaymentExportSummary): String = jsonObject(
        listOf(
            "incoming_event_count" to summary.incomingEventCount.toString(),
            "outgoing_event_count" to summary.outgoingEventCount.toString(),
            "valued_event_count" to summary.valuedEventCount.toString(),
            "unvalued_event_count" to summary.unvaluedEventCount.toString(),
            "allocated_disposal_count" to summary.allocatedDisposalCount.toString(),
            "unallocated_disposal_count" to summary.unallocatedDisposalCount.toString(),
            "incoming_amount_sompi" to quoted(summary.incomingAmountSompi.toString()),
            "outgoing_amount_sompi" to quoted(summary.outgoingAmountSompi.toString()),
            "payment_network_fee_sompi" to quoted(summary.paymentNetworkFeeSompi.toString()),
            "valued_incoming_fiat_total" to quoted(summary.valuedIncomingFiatTotal.canonicalValue),
            "valued_outgoing_fiat_total" to quoted(summary.valuedOutgoingFiatTotal.canonicalValue),
            "allocated_acquisition_cost_total" to quoted(
                summary.allocatedAcquisitionCostTotal.canonicalValue
            )
        )
    )

    /**
     * Nullable fields produce null values, and jsonObject drops them, so absent items are omitted
     * rather than written as null.
     */
    private fun transactionJson(transaction: PaymentExportTransaction): String = jsonObject(
        buildList {
            add("tx_id" to quoted(transaction.txId))
            // Output index is a bare number when present and is omitted otherwise.
            add("output_index" to transaction.outputIndex?.toString())
            add("direction" to quoted(transaction.direction.persistedValue))
            add("classification" to quoted(transaction.classification.persistedValue))
            add("occurred_at_millis" to transaction.occurredAtMillis.toString())
            add("chain_accepted_at_millis" to transaction.chainAcceptedAtMillis.toString())
            add("amount_sompi" to quoted(transaction.amountSompi.toString()))
            // The fee is written as a quoted string like the amount, and is absent for Incoming
            // transactions.
            add("payment_network_fee_sompi" to transaction.paymentNetworkFeeSompi?.let {
                quoted(it.toString())
            })
            add("event_evidence" to transaction.eventEvidence?.let(::eventEvidenceJson))
            add("valuation" to transaction.valuation?.let(::valuationJson))
            add("acquisition" to transaction.acquisition?.let(::acquisitionJson))
        }
    )

    /**
     * Optional ids, relationship, addresses, label and memo disappear from the object when null.
     */
    private fun eventEvidenceJson(evidence: PaymentExportEventEvidence): String = jsonObject(
        listOf(
            "event_id" to quoted(evidence.eventId),
            "intent_sha256" to quoted(evidence.intentSha256),
            "payment_request_id" to evidence.paymentRequestId?.let(::quoted),
            "origin" to quoted(evidence.origin.persistedValue),
            "metadata_confidence" to quoted(evidence.metadataConfidence.persistedValue),
            "evidence_kind" to quoted(evidence.evidenceKind.persistedValue),
            "evidence_sha256" to quoted(evidence.evidenceSha256),
            "expected_amount_sompi" to evidence.expectedAmountSompi?.let { quoted(it.toString()) },
            "economic_group_id" to quoted(evidence.economicGroupId),
            "settlement" to quoted(evidence.settlement.persistedValue),
            "relationship" to evidence.relationship?.let { quoted(it.persistedValue) },
            "related_event_id" to evidence.relatedEventId?.let(::quoted),
            "counterparty_label" to evidence.counterpartyLabel?.let(::quoted),
            "counterparty_address" to evidence.counterpartyAddress?.let(::quoted),
            "source_address" to evidence.sourceAddress?.let(::quoted),
            "memo" to evidence.memo?.let(::quoted),
            "event_revision" to evidence.eventRevision.toString(),
            "created_at_millis" to evidence.createdAtMillis.toString(),
            "updated_at_millis" to evidence.updatedAtMillis.toString()
        )
    )

    /**
     * Evidence appears only at EvidencePackage, because validation ties valuation evidence to that
     * level.
     */
    private fun valuationJson(valuation: PaymentExportValuation): String = jsonObject(
        buildList {
            add("unit_price" to quoted(valuation.unitPrice.canonicalValue))
            add("fiat_value" to quoted(valuation.fiatValue.canonicalValue))
            add("source" to quoted(valuation.source.persistedValue))
            add("method" to quoted(valuation.method.persistedValue))
            add("price_timestamp_millis" to valuation.priceTimestampMillis.toString())
            add("evidence" to valuation.evidence?.let(::valuationEvidenceJson))
        }
    )

    /**
     * previous_revision_sha256 is omitted for revision 0, which validation guarantees has none.
     */
    private fun valuationEvidenceJson(evidence: PaymentExportValuationEvidence): String = jsonObject(
        listOf(
            "valuation_id" to quoted(evidence.valuationId),
            "revision_sha256" to quoted(evidence.revisionSha256),
            "source_reference" to evidence.sourceReference?.let(::quoted),
            "evidence_sha256" to quoted(evidence.evidenceSha256),
            "original_value" to quoted(evidence.originalValue),
            "captured_at_millis" to evidence.capturedAtMillis.toString(),
            "time_zone_offset_minutes" to evidence.timeZoneOffsetMinutes.toString(),
            "revision" to evidence.revision.toString(),
            "previous_revision_sha256" to evidence.previousRevisionSha256?.let(::quoted)
        )
    )

    /**
     * allocation_count sits beside the evidence, so it is still exported at levels where the
     * allocations themselves are not.
     */
    private fun acquisitionJson(acquisition: PaymentExportAcquisition): String = jsonObject(
        buildList {
            add("total_cost" to quoted(acquisition.totalCost.canonicalValue))
            add("method" to quoted(acquisition.method.persistedValue))
            add("allocation_count" to acquisition.allocationCount.toString())
            add("evidence" to acquisition.evidence?.let { evidence ->
                val allocations = evidence.allocations.joinToString(separator = ",", prefix = "[", postfix = "]") {
                    jsonObject(
                        listOf(
                            "lot_id" to quoted(it.lotId),
                            "amount_sompi" to quoted(it.amountSompi.toString()),
                            "acquisition_cost" to quoted(it.acquisitionCost.canonicalValue)
                        )
                    )
                }
                jsonObject(listOf("plan_id" to quoted(evidence.planId), "allocations" to allocations))
            })
        }
    )

    /**
     * Drops pairs with null values, quotes each name and inserts each value verbatim, so callers
     * must pass valid JSON fragments. "a" to "1" and "b" to null give {"a":1}.
     */
    private fun jsonObject(fields: List<Pair<String, String?>>): String = fields
        .mapNotNull { (name, value) -> value?.let { "${quoted(name)}:$it" } }
        .joinToString(prefix = "{", postfix = "}", separator = ",")

    private fun quoted(value: String): String = buildString {
        append('"')
        var index = 0
        while (index < value.length) {
            // codePointAt joins a valid surrogate pair into one code point and returns an unpaired
            // surrogate as its own value.
            val codePoint = Character.codePointAt(value, index)
            when {
                codePoint == '\\'.code -> append("\\\\")
                codePoint == '"'.code -> append("\\\"")
                codePoint == '\n'.code -> append("\\n")
                codePoint == '\r'.code -> append("\\r")
                codePoint == '\t'.code -> append("\\t")
                codePoint == '\b'.code -> append("\\b")
                codePoint == 0x0C -> append("\\f")
                codePoint < 0x20 -> append("\\u").append(codePoint.toString(16).padStart(4, '0'))
                else -> appendCodePoint(codePoint)
            }
            // Advances two chars for a supplementary code point and one otherwise, so a pair is
            // never split.
            index += Character.charCount(codePoint)
        }
        append('"')
    }

    /**
     * Columns grow with the privacy level: metadata and summary always, then transaction columns,
     * then evidence columns only at EvidencePackage. Every row carries every column.
     */
    private fun csv(document: PaymentExportDocument): String {
        val columns = buildList {
            addAll(listOf(
                "record_type", "schema", "version", "privacy_level", "network", "asset",
                "quote_currency", "period_start_millis", "period_end_exclusive_millis",
                "exported_at_millis", "output_scale"
            ))
            addAll(listOf(
                "incoming_event_count", "outgoing_event_count", "valued_event_count",
                "unvalued_event_count", "allocated_disposal_count", "unallocated_disposal_count",
                "incoming_amount_sompi", "outgoing_amount_sompi", "payment_network_fee_sompi",
                "valued_incoming_fiat_total", "valued_outgoing_fiat_total",
                "allocated_acquisition_cost_total"
            ))
            if (document.privacyLevel != PaymentExportPrivacyLevel.Summary) {
                addAll(listOf(
                    "tx_id", "output_index", "direction", "classification",
                    "occurred_at_millis", "chain_accepted_at_millis", "amount_sompi",
                    "tx_payment_network_fee_sompi",
                    "valuation_unit_price", "valuation_fiat_value", "valuation_source",
                    "valuation_method", "valuation_price_timestamp_millis",
                    "acquisition_total_cost", "acquisition_method", "acquisition_allocation_count"
                ))
            }
            if (document.privacyLevel == PaymentExportPrivacyLevel.EvidencePackage) {
                addAll(listOf(
                    "event_id", "intent_sha256", "payment_request_id", "origin",
                    "metadata_confidence", "evidence_kind", "evidence_sha256",
                    "expected_amount_sompi", "economic_group_id", "settlement",
                    "relationship", "related_event_id", "counterparty_label",
                    "counterparty_address", "source_address", "memo", "event_revision",
                    "created_at_millis", "updated_at_millis",
                    "valuation_id", "valuation_revision_sha256", "valuation_source_reference",
                    "valuation_evidence_sha256", "valuation_original_value",
                    "valuation_captured_at_millis", "valuation_time_zone_offset_minutes",
                    "valuation_revision", "valuation_previous_revision_sha256",
                    "acquisition_plan_id", "acquisition_lot_ids", "acquisition_amounts_sompi",
                    "acquisition_costs"
                ))
            }
        }
        // The header row comes first and fixes the order used by every later row.
        val lines = mutableListOf(csvLine(columns))
        // The summary row has record_type "summary" and leaves every transaction and evidence
        // column empty.
        val summaryValues = metadataCsv(document, "summary").toMutableMap().apply {
            val summary = document.summary
            putAll(
                mapOf(
                    "incoming_event_count" to summary.incomingEventCount.toString(),
                    "outgoing_event_count" to summary.outgoingEventCount.toString(),
                    "valued_event_count" to summary.valuedEventCount.toString(),
                    "unvalued_event_count" to summary.unvaluedEventCount.toString(),
                    "allocated_disposal_count" to summary.allocatedDisposalCount.toString(),
                    "unallocated_disposal_count" to summary.unallocatedDisposalCount.toString(),
                    "incoming_amount_sompi" to summary.incomingAmountSompi.toString(),
                    "outgoing_amount_sompi" to summary.outgoingAmountSompi.toString(),
                    "payment_network_fee_sompi" to summary.paymentNetworkFeeSompi.toString(),
                    "valued_incoming_fiat_total" to summary.valuedIncomingFiatTotal.canonicalValue,
                    "valued_outgoing_fiat_total" to summary.valuedOutgoingFiatTotal.canonicalValue,
                    "allocated_acquisition_cost_total" to
                        summary.allocatedAcquisitionCostTotal.canonicalValue
                )
            )
        }
        // A column with no key in the map becomes an empty quoted field.
        lines += csvLine(columns.map { summaryValues[it].orEmpty() })
        // Each transaction row repeats the metadata with record_type "transaction" and leaves the
        // summary columns empty.
        document.transactions.forEach { transaction ->
            val values = metadataCsv(document, "transaction").toMutableMap().apply {
                putAll(transactionCsv(transaction))
            }
            lines += csvLine(columns.map { values[it].orEmpty() })
        }
        // Rows end in CRLF, including the last one.
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    /**
     * Holds the same metadata as metadataJson, but unquoted, because csvLine quotes every field.
     */
    private fun metadataCsv(document: PaymentExportDocument, recordType: String) = mutableMapOf(
        "record_type" to recordType,
        "schema" to "alnemex_private_payment_export",
        "version" to "1",
        "privacy_level" to document.privacyLevel.persistedValue,
        "network" to document.network.name.lowercase(),
        "asset" to "KAS",
        "quote_currency" to document.quoteCurrency,
        "period_start_millis" to document.periodStartMillis.toString(),
        "period_end_exclusive_millis" to document.periodEndExclusiveMillis.toString(),
        "exported_at_millis" to document.exportedAtMillis.toString(),
        "output_scale" to document.outputScale.toString()
    )

    /**
     * Nullable values go through set, so missing ones leave their column empty. Free text (source
     * reference, original value, counterparty label, memo) passes through csvSafeText, while ids,
     * hashes and addresses do not.
     */
    private fun transactionCsv(transaction: PaymentExportTransaction) = mutableMapOf(
        "tx_id" to transaction.txId,
        "direction" to transaction.direction.persistedValue,
        "classification" to transaction.classification.persistedValue,
        "occurred_at_millis" to transaction.occurredAtMillis.toString(),
        "chain_accepted_at_millis" to transaction.chainAcceptedAtMillis.toString(),
        "amount_sompi" to transaction.amountSompi.toString()
    ).apply {
        set("output_index", transaction.outputIndex?.toString())
        set("tx_payment_network_fee_sompi", transaction.paymentNetworkFeeSompi?.toString())
        // Valuation evidence keys are filled only when evidence exists, which validation limits to
        // EvidencePackage, the only level with those columns.
        transaction.valuation?.let { valuation ->
            put("valuation_unit_price", valuation.unitPrice.canonicalValue)
            put("valuation_fiat_value", valuation.fiatValue.canonicalValue)
            put("valuation_source", valuation.source.persistedValue)
            put("valuation_method", valuation.method.persistedValue)
            put("valuation_price_timestamp_millis", valuation.priceTimestampMillis.toString())
            valuation.evidence?.let { evidence ->
                put("valuation_id", evidence.valuationId)
                put("valuation_revision_sha256", evidence.revisionSha256)
                set("valuation_source_reference", evidence.sourceReference?.let(::csvSafeText))
                put("valuation_evidence_sha256", evidence.evidenceSha256)
                put("valuation_original_value", evidence.originalValue.let(::csvSafeText))
                put("valuation_captured_at_millis", evidence.capturedAtMillis.toString())
                put(
                    "valuation_time_zone_offset_minutes",
                    evidence.timeZoneOffsetMinutes.toString()
                )
                put("valuation_revision", evidence.revision.toString())
                set("valuation_previous_revision_sha256", evidence.previousRevisionSha256)
            }
        }
        transaction.acquisition?.let { acquisition ->
            put("acquisition_total_cost", acquisition.totalCost.canonicalValue)
            put("acquisition_method", acquisition.method.persistedValue)
            put("acquisition_allocation_count", acquisition.allocationCount.toString())
            acquisition.evidence?.let { evidence ->
                put("acquisition_plan_id", evidence.planId)
                // The lot ids, amounts and costs are joined with "|" in the same allocation order,
                // so position i in each column refers to the same allocation.
                put("acquisition_lot_ids", evidence.allocations.joinToString("|") { it.lotId })
                put(
                    "acquisition_amounts_sompi",
                    evidence.allocations.joinToString("|") { it.amountSompi.toString() }
                )
                put(
                    "acquisition_costs",
                    evidence.allocations.joinToString("|") {
                        it.acquisitionCost.canonicalValue
                    }
                )
            }
        }
        // Event evidence exists only at EvidencePackage, the only level whose header includes
        // these columns.
        transaction.eventEvidence?.let { evidence ->
            put("event_id", evidence.eventId)
            put("intent_sha256", evidence.intentSha256)
            set("payment_request_id", evidence.paymentRequestId)
            put("origin", evidence.origin.persistedValue)
            put("metadata_confidence", evidence.metadataConfidence.persistedValue)
            put("evidence_kind", evidence.evidenceKind.persistedValue)
            put("evidence_sha256", evidence.evidenceSha256)
            set("expected_amount_sompi", evidence.expectedAmountSompi?.toString())
            put("economic_group_id", evidence.economicGroupId)
            put("settlement", evidence.settlement.persistedValue)
            set("relationship", evidence.relationship?.persistedValue)
            set("related_event_id", evidence.relatedEventId)
            set("counterparty_label", evidence.counterpartyLabel?.let(::csvSafeText))
            set("counterparty_address", evidence.counterpartyAddress)
            set("source_address", evidence.sourceAddress)
            set("memo", evidence.memo?.let(::csvSafeText))
            put("event_revision", evidence.eventRevision.toString())
            put("created_at_millis", evidence.createdAtMillis.toString())
            put("updated_at_millis", evidence.updatedAtMillis.toString())
        }
    }

    /**
     * Skips null values, so an absent optional field leaves its key out of the map.
     */
    private fun MutableMap<String, String>.set(name: String, value: String?) {
        if (value != null) put(name, value)
    }

    /**
     * Every field is wrapped in quotes with embedded quotes doubled, so a"b becomes "a""b". Commas
     * and line breaks inside values stay inside the quotes.
     */
    private fun csvLine(values: List<String>): String = values.joinToString(",") { value ->
        "\"${value.replace("\"", "\"\"")}\""
    }

    /**
     * Prefixes an apostrophe to text a spreadsheet could read as a formula, judged by the first
     * character after leading spaces. "=SUM(A1)" becomes "'=SUM(A1)" and "  -5" becomes "'  -5".
     * Text that already starts with an apostrophe gets another, so "'abc" becomes "''abc".
     */
    private fun csvSafeText(value: String): String {
        if (value.firstOrNull() == '\'') return "'$value"
        val meaningfulFirstCharacter = value.trimStart(' ').firstOrNull()
        return when (meaningfulFirstCharacter) {
            '=', '+', '-', '@', '\t', '\r', '\n' -> "'$value"
            else -> value
        }
    }

    /**
     * Returns Nothing, so calls can sit in expression positions such as the size check in encode.
     */
    private fun codecFail(code: PaymentExportFailureCode): Nothing =
        throw PaymentExportException(code)
}
