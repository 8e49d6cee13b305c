/*
 * Turns exported payment-ledger JSON text into a PaymentExportDocument, checking its shape before
 * building any values. parse first scans the raw text for bracket depth, then builds a JSONObject
 * and reads privacy_level to decide whether a transactions array belongs at the root. Metadata,
 * the summary and each transaction are parsed next, and every nested parser passes its key sets to
 * requireKeys before reading fields. The metadata's output_scale is handed down to the decimal
 * parsing of fiat amounts, and enum-valued strings are matched through parseEnum against each
 * enum's persistedValue. The object holds no mutable state; the key sets are fixed constants.
 */
package com.alnemex.android.wallet.ledger

import org.json.JSONObject

internal object PaymentExportJsonParser {
    /**
     * The scan counts every opening bracket outside string literals. The deepest shape this parser
     * reads is root object, transactions array, transaction, acquisition, evidence, allocations
     * array, allocation: seven levels, which leaves headroom below 16.
     */
    private const val MaximumJsonDepth = 16
    /**
     * Top-level scalar fields. parse combines them with "summary", and with "transactions" when
     * the level is not Summary, to form the root key set.
     */
    private val MetadataKeys = setOf(
        "schema",
        "version",
        "privacy_level",
        "network",
        "asset",
        "quote_currency",
        "period_start_millis",
        "period_end_exclusive_millis",
        "exported_at_millis",
        "output_scale",
    )
    private val SummaryKeys = setOf(
        "incoming_event_count",
        "outgoing_event_count",
        "valued_event_count",
        "unvalued_event_count",
        "allocated_disposal_count",
        "unallocated_disposal_count",
        "incoming_amount_sompi",
        "outgoing_amount_sompi",
        "payment_network_fee_sompi",
        "valued_incoming_fiat_total",
        "valued_outgoing_fiat_total",
        "allocated_acquisition_cost_total",
    )
    /**
     * Passed first to requireKeys; each of these is read with a strict accessor in
     * parseTransaction.
     */
    private val TransactionRequiredKeys = setOf(
        "tx_id",
        "direction",
        "classification",
        "occurred_at_millis",
        "chain_accepted_at_millis",
        "amount_sompi",
    )
    /**
     * Each of these maps to a nullable field: optional accessors read the scalars, and the objects
     * are parsed only when they are present.
     */
    private val TransactionOptionalKeys = setOf(
        "output_index",
        "payment_network_fee_sompi",
        "event_evidence",
        "valuation",
        "acquisition",
    )
    private val EventEvidenceRequiredKeys = setOf(
        "event_id",
        "intent_sha256",
        "origin",
        "metadata_confidence",
        "evidence_kind",
        "evidence_sha256",
        "economic_group_id",
        "settlement",
        "event_revision",
        "created_at_millis",
        "updated_at_millis",
    )
    /**
     * Each key here is read with optionalString or optionalLongString, so an absent key yields
     * null in PaymentExportEventEvidence.
     */
    private val EventEvidenceOptionalKeys = setOf(
        "payment_request_id",
        "expected_amount_sompi",
        "relationship",
        "related_event_id",
        "counterparty_label",
        "counterparty_address",
        "source_address",
        "memo",
    )
    private val ValuationRequiredKeys = setOf(
        "unit_price",
        "fiat_value",
        "source",
        "method",
        "price_timestamp_millis",
    )
    private val ValuationEvidenceRequiredKeys = setOf(
        "valuation_id",
        "revision_sha256",
        "evidence_sha256",
        "original_value",
        "captured_at_millis",
        "time_zone_offset_minutes",
        "revision",
    )
    /**
     * Both are read with optionalString in parseValuationEvidence.
     */
    private val ValuationEvidenceOptionalKeys = setOf("source_reference", "previous_revision_sha256")
    /**
     * "evidence" is the only optional key for acquisitions and is supplied inline where this set
     * is used.
     */
    private val AcquisitionRequiredKeys = setOf("total_cost", "method", "allocation_count")

    fun parse(text: String): PaymentExportDocument {
        // Runs before JSONObject so the org.json parser never receives text nested deeper than
        // MaximumJsonDepth.
        verifyBoundedNesting(text)
        val root = JSONObject(text)
        // Read before the key check because the level decides which root keys are allowed.
        val privacyLevel = parsePrivacyLevel(root.strictString("privacy_level"))
        val rootKeys = buildSet {
            addAll(MetadataKeys)
            add("summary")
            // For example, a Summary export allows 10 metadata keys plus summary, 11 in all; any
            // other level adds transactions for 12.
            if (privacyLevel != PaymentExportPrivacyLevel.Summary) add("transactions")
        }
        root.requireKeys(rootKeys)
        // parseMetadata reads privacy_level again and compares it with this value.
        val metadata = parseMetadata(root, expectedPrivacyLevel = privacyLevel)
        // The metadata's output scale governs how the three fiat totals in the summary are parsed.
        val summary = parseSummary(root.strictObject("summary"), metadata.outputScale)
        val transactions =
            if (privacyLevel == PaymentExportPrivacyLevel.Summary) {
                // At Summary level the transactions key is not in the allowed root set, so the
                // list is always empty.
                emptyList()
            } else {
                val transactionArray = root.strictArray("transactions")
                // The cap is checked before any element is parsed: 10,000 entries pass, 10,001 are
                // rejected.
                if (transactionArray.length() > 10_000) invalidImport()
                // Elements are parsed in index order, and each must be an object.
                List(transactionArray.length()) { index -> parseTransaction(transactionArray.strictObject(index), metadata) }
            }
        return PaymentExportDocument(
            privacyLevel = privacyLevel,
            network = metadata.network,
            quoteCurrency = metadata.quoteCurrency,
            periodStartMillis = metadata.periodStartMillis,
            periodEndExclusiveMillis = metadata.periodEndExclusiveMillis,
            exportedAtMillis = metadata.exportedAtMillis,
            outputScale = metadata.outputScale,
            summary = summary,
            transactions = transactions,
        )
    }

    private fun parseMetadata(
        root: JSONObject,
        expectedPrivacyLevel: PaymentExportPrivacyLevel,
    ): PaymentExportImportMetadata {
        // Only schema "alnemex_private_payment_export", version 1, for asset "KAS" is accepted.
        if (
            root.strictString("schema") != "alnemex_private_payment_export" ||
            root.strictInt("version") != 1 ||
            root.strictString("asset") != "KAS"
        ) {
            invalidImport()
        }
        // Compared with the level parse already used to choose root keys, so the metadata carries
        // that same level.
        val privacyLevel = parsePrivacyLevel(root.strictString("privacy_level"))
        if (privacyLevel != expectedPrivacyLevel) invalidImport()
        // quote_currency is kept as the raw string with no check here, while output_scale is used
        // later for every scaled decimal.
        return PaymentExportImportMetadata(
            privacyLevel = privacyLevel,
            network = parseNetwork(root.strictString("network")),
            quoteCurrency = root.strictString("quote_currency"),
            periodStartMillis = root.strictLong("period_start_millis"),
            periodEndExclusiveMillis = root.strictLong("period_end_exclusive_millis"),
            exportedAtMillis = root.strictLong("exported_at_millis"),
            outputScale = root.strictInt("output_scale"),
        )
    }

    private fun parseSummary(
        json: JSONObject,
        outputScale: Int,
    ): PaymentExportSummary {
        // No optional set is given here: all twelve summary keys are required.
        json.requireKeys(SummaryKeys)
        // Counts are ints, sompi amounts are longs read through strictLongString, and fiat totals
        // are exact decimals at the output scale.
        return PaymentExportSummary(
            incomingEventCount = json.strictInt("incoming_event_count"),
            outgoingEventCount = json.strictInt("outgoing_event_count"),
            valuedEventCount = json.strictInt("valued_event_count"),
            unvaluedEventCount = json.strictInt("unvalued_event_count"),
            allocatedDisposalCount = json.strictInt("allocated_disposal_count"),
            unallocatedDisposalCount = json.strictInt("unallocated_disposal_count"),
            incomingAmountSompi = json.strictLongString("incoming_amount_sompi"),
            outgoingAmountSompi = json.strictLongString("outgoing_amount_sompi"),
            paymentNetworkFeeSompi = json.strictLongString("payment_network_fee_sompi"),
            valuedIncomingFiatTotal = parseExactDecimal(json.strictString("valued_incoming_fiat_total"), outputScale),
            valuedOutgoingFiatTotal = parseExactDecimal(json.strictString("valued_outgoing_fiat_total"), outputScale),
            allocatedAcquisitionCostTotal = parseExactDecimal(json.strictString("allocated_acquisition_cost_total"), outputScale),
        )
    }

    private fun parseTransaction(
        json: JSONObject,
        metadata: PaymentExportImportMetadata,
    ): PaymentExportTransaction {
        // The required and optional sets together form the allowed keys for one transaction
        // object.
        json.requireKeys(TransactionRequiredKeys, TransactionOptionalKeys)
        return PaymentExportTransaction(
            txId = json.strictString("tx_id"),
            outputIndex = json.optionalInt("output_index"),
            direction = parseEnum(json.strictString("direction"), PaymentLedgerDirection.entries, PaymentLedgerDirection::persistedValue),
            classification = parseEnum(
                json.strictString("classification"),
                PaymentLedgerClassification.entries,
                PaymentLedgerClassification::persistedValue,
            ),
            occurredAtMillis = json.strictLong("occurred_at_millis"),
            chainAcceptedAtMillis = json.strictLong("chain_accepted_at_millis"),
            amountSompi = json.strictLongString("amount_sompi"),
            paymentNetworkFeeSompi = json.optionalLongString("payment_network_fee_sompi"),
            eventEvidence = json.optionalObject("event_evidence")?.let(::parseEventEvidence),
            valuation = json.optionalObject("valuation")?.let { parseValuation(it, metadata.outputScale) },
            acquisition = json.optionalObject("acquisition")?.let { parseAcquisition(it, metadata.outputScale) },
        )
    }

    private fun parseEventEvidence(json: JSONObject): PaymentExportEventEvidence {
        // The eleven required and eight optional keys are passed together to requireKeys.
        json.requireKeys(EventEvidenceRequiredKeys, EventEvidenceOptionalKeys)
        return PaymentExportEventEvidence(
            eventId = json.strictString("event_id"),
            intentSha256 = json.strictString("intent_sha256"),
            paymentRequestId = json.optionalString("payment_request_id"),
            origin = parseEnum(json.strictString("origin"), PaymentLedgerOrigin.entries, PaymentLedgerOrigin::persistedValue),
            metadataConfidence = parseEnum(
                json.strictString("metadata_confidence"),
                PaymentLedgerMetadataConfidence.entries,
                PaymentLedgerMetadataConfidence::persistedValue,
            ),
            evidenceKind = parseEnum(
                json.strictString("evidence_kind"),
                PaymentLedgerEvidenceKind.entries,
                PaymentLedgerEvidenceKind::persistedValue,
            ),
            evidenceSha256 = json.strictString("evidence_sha256"),
            expectedAmountSompi = json.optionalLongString("expected_amount_sompi"),
            economicGroupId = json.strictString("economic_group_id"),
            settlement = parseEnum(json.strictString("settlement"), PaymentLedgerSettlement.entries, PaymentLedgerSettlement::persistedValue),
            relationship = json.optionalString("relationship")?.let {
                // Converted only when the key is present, so an absent relationship stays null
                // instead of going through parseEnum.
                parseEnum(it, PaymentLedgerRelationship.entries, PaymentLedgerRelationship::persistedValue)
            },
            relatedEventId = json.optionalString("related_event_id"),
            counterpartyLabel = json.optionalString("counterparty_label"),
            counterpartyAddress = json.optionalString("counterparty_address"),
            sourceAddress = json.optionalString("source_address"),
            memo = json.optionalString("memo"),
            eventRevision = json.strictInt("event_revision"),
            createdAtMillis = json.strictLong("created_at_millis"),
            updatedAtMillis = json.strictLong("updated_at_millis"),
        )
    }

    private fun parseValuation(
        json: JSONObject,
        outputScale: Int,
    ): PaymentExportValuation {
        // "evidence" is the only optional key for a valuation.
        json.requireKeys(ValuationRequiredKeys, setOf("evidence"))
        return PaymentExportValuation(
            unitPrice = parseExactDecimal(json.strictString("unit_price")),
            fiatValue = parseExactDecimal(json.strictString("fiat_value"), outputScale),
            source = parseEnum(json.strictString("source"), PaymentValuationSource.entries, PaymentValuationSource::persistedValue),
            method = parseEnum(json.strictString("method"), PaymentValuationMethod.entries, PaymentValuationMethod::persistedValue),
            priceTimestampMillis = json.strictLong("price_timestamp_millis"),
            evidence = json.optionalObject("evidence")?.let(::parseValuationEvidence),
        )
    }

    private fun parseValuationEvidence(json: JSONObject): PaymentExportValuationEvidence {
        json.requireKeys(ValuationEvidenceRequiredKeys, ValuationEvidenceOptionalKeys)
        // original_value is kept as the raw string, not parsed as a decimal.
        return PaymentExportValuationEvidence(
            valuationId = json.strictString("valuation_id"),
            revisionSha256 = json.strictString("revision_sha256"),
            sourceReference = json.optionalString("source_reference"),
            evidenceSha256 = json.strictString("evidence_sha256"),
            originalValue = json.strictString("original_value"),
            capturedAtMillis = json.strictLong("captured_at_millis"),
            timeZoneOffsetMinutes = json.strictInt("time_zone_offset_minutes"),
            revision = json.strictInt("revision"),
            previousRevisionSha256 = json.optionalString("previous_revision_sha256"),
        )
    }

    private fun parseAcquisition(
        json: JSONObject,
        outputScale: Int,
    ): PaymentExportAcquisition {
        // total_cost, method and allocation_count are required, and evidence is allowed.
        json.requireKeys(AcquisitionRequiredKeys, setOf("evidence"))
        return PaymentExportAcquisition(
            totalCost = parseExactDecimal(json.strictString("total_cost"), outputScale),
            method = parseEnum(json.strictString("method"), PaymentLotSelectionMethod.entries, PaymentLotSelectionMethod::persistedValue),
            allocationCount = json.strictInt("allocation_count"),
            evidence = json.optionalObject("evidence")?.let { parseAcquisitionEvidence(it, outputScale) },
        )
    }

    private fun parseAcquisitionEvidence(
        json: JSONObject,
        outputScale: Int,
    ): PaymentExportAcquisitionEvidence {
        // Both keys are required and none is optional.
        json.requireKeys(setOf("plan_id", "allocations"))
        val allocations = json.strictArray("allocations")
        // The cap is checked before any allocation is parsed, so a 1,001-entry array is rejected
        // outright.
        if (allocations.length() > 1_000) invalidImport()
        return PaymentExportAcquisitionEvidence(
            planId = json.strictString("plan_id"),
            allocations = List(allocations.length()) { index ->
                val allocation = allocations.strictObject(index)
                // Each allocation object must carry exactly these three keys, all read strictly.
                allocation.requireKeys(setOf("lot_id", "amount_sompi", "acquisition_cost"))
                PaymentExportAllocation(
                    lotId = allocation.strictString("lot_id"),
                    amountSompi = allocation.strictLongString("amount_sompi"),
                    acquisitionCost = parseExactDecimal(allocation.strictString("acquisition_cost"), outputScale),
                )
            },
        )
    }

    // Rejects unbalanced or too deeply nested brackets (outside string literals) before the text reaches JSONObject.
    private fun verifyBoundedNesting(text: String) {
        // Count of brackets currently open outside string literals.
        var depth = 0
        var inString = false
        // True right after a backslash inside a string, so the next character cannot close the
        // string.
        var escaping = false
        for (character in text) {
            // Brackets inside string literals are ignored. For example, in {"a":"}\"{"} the } and
            // { inside the quotes leave the depth at 1, and the escaped quote does not end the
            // string.
            if (inString) {
                when {
                    // Consumes the escaped character, including a quote or a second backslash.
                    escaping -> escaping = false
                    character == '\\' -> escaping = true
                    character == '"' -> inString = false
                }
                continue
            }
            // Outside strings only quotes and brackets matter; other characters pass through.
            when (character) {
                '"' -> inString = true
                '{', '[' -> if (++depth > MaximumJsonDepth) invalidImport()
                '}', ']' -> if (--depth < 0) invalidImport()
            }
        }
        // The text must end with every bracket closed and no string left open. For example, "[["
        // ends at depth 2 and an unterminated "\"abc" ends with inString set, so both are
        // rejected.
        if (depth != 0 || inString || escaping) invalidImport()
    }
}
