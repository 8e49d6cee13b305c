/*
 * Checks a CSV payment export strictly and turns it into a PaymentExportDocument, rejecting any
 * deviation through invalidImport(). parse first breaks the text into rows with the parseRows
 * state machine. It then reads the privacy level from the metadata row, builds the column layout
 * for that level, and checks the header and every row's width against it. The second row becomes
 * the metadata and summary. Each later row becomes a transaction whose metadata must equal the
 * summary's. CsvValues gives access by column name, and the column lists decide which columns
 * exist at each level and which must stay empty for each record type.
 */
package com.alnemex.android.wallet.ledger

internal object PaymentExportCsvParser {
    /**
     * Matches the widest layout, EvidencePackage, at 11+12+16+19+9+4 = 71 columns, so finishField
     * rejects a 72nd field while tokenizing, before any header check.
     */
    private const val MaximumColumns = 71
    /**
     * Allows the header row, the summary row and up to 10,000 transaction rows.
     */
    private const val MaximumRows = 10_002
    fun parse(text: String): PaymentExportDocument {
        val rows = parseRows(text)
        // Both the header and the metadata/summary row are needed before anything can be read.
        if (rows.size < 2) invalidImport()
        val header = rows.first()
        val metadataRow = rows[1]
        if (metadataRow.size != header.size) invalidImport()
        // The privacy level is read by position because the layout is not known yet; index 3 is
        // "privacy_level" in MetadataColumns, which starts every layout.
        val privacyLevel = parsePrivacyLevel(
            metadataRow.getOrNull(3) ?: invalidImport(),
        )
        val expectedColumns = columns(privacyLevel)
        // The header must equal the expected list exactly, names and order, and every row, the
        // header included, must have that many fields.
        if (header != expectedColumns || rows.any { it.size != expectedColumns.size }) {
            invalidImport()
        }
        // A Summary export holds only the header and summary rows; its layout has no proof
        // columns, so transaction rows could not be read.
        if (
            privacyLevel == PaymentExportPrivacyLevel.Summary &&
            rows.size != 2
        ) {
            invalidImport()
        }
        // Maps each column name to its position so CsvValues can look fields up by name.
        val columnIndexes = expectedColumns.withIndex().associate {
            it.value to it.index
        }
        val metadataValues = CsvValues(metadataRow, columnIndexes)
        val metadata = parseMetadata(
            metadataValues,
            expectedRecordType = "summary",
            expectedPrivacyLevel = privacyLevel,
        )
        // The summary row must leave every proof and evidence column blank; in layouts without
        // those columns, the names are absent from the index map and count as empty.
        metadataValues.requireEmpty(ProofColumns + EvidenceColumns)
        val summary = parseSummary(metadataValues, metadata.outputScale)
        val transactions = rows
            .drop(2)
            .map { row ->
                val values = CsvValues(row, columnIndexes)
                val rowMetadata = parseMetadata(
                    values,
                    expectedRecordType = "transaction",
                    expectedPrivacyLevel = privacyLevel,
                )
                // Every transaction row must repeat metadata equal to the summary row's, so one
                // document cannot mix networks, periods or scales.
                if (rowMetadata != metadata) invalidImport()
                // Transaction rows must leave the summary columns blank, the mirror of the check
                // on the summary row.
                values.requireEmpty(SummaryColumns)
                parseTransaction(values, metadata)
            }
        return PaymentExportDocument(
            privacyLevel = metadata.privacyLevel,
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

    /**
     * Splits the text into rows of raw field strings, with double quotes around a field allowing
     * commas and line breaks inside it. CR, LF and CRLF each end a row. A final line break does
     * not add an empty row. A blank line in the middle yields a one-field row that parse later
     * rejects on width.
     */
    private fun parseRows(text: String): List<List<String>> {
        // Empty input is rejected outright instead of producing a single empty row.
        if (text.isEmpty()) invalidImport()
        val rows = mutableListOf<List<String>>()
        val row = mutableListOf<String>()
        val field = StringBuilder()
        var state = CsvState.FieldStart
        // True only when the text consumed so far ends exactly at a row break, so the end-of-input
        // step can tell a finished file from a pending last row.
        var rowHasTrailingSeparator = false
        var index = 0
        fun finishField() {
            if (row.size >= MaximumColumns) invalidImport()
            row += field.toString()
            field.setLength(0)
            state = CsvState.FieldStart
        }

        fun finishRow() {
            finishField()
            if (rows.size >= MaximumRows) invalidImport()
            rows += row.toList()
            row.clear()
            // Set here and cleared by the first character of the next row; if the text ends now,
            // there is no unfinished row to flush.
            rowHasTrailingSeparator = true
        }

        fun finishLine(character: Char) {
            finishRow()
            // A CR directly followed by LF counts as one break: this skips the LF, and the loop's
            // own increment moves past it.
            if (character == '\r' && index + 1 < text.length && text[index + 1] == '\n') {
                index += 1
            }
        }

        while (index < text.length) {
            val character = text[index]
            when (state) {
                CsvState.FieldStart -> when (character) {
                    '"' -> {
                        state = CsvState.Quoted
                        rowHasTrailingSeparator = false
                    }
                    ',' -> {
                        finishField()
                        // A comma at the start of a field produces an empty field, e.g. "a,,b"
                        // gives ["a", "", "b"].
                        rowHasTrailingSeparator = false
                    }
                    '\r', '\n' -> finishLine(character)
                    else -> {
                        field.append(character)
                        state = CsvState.Unquoted
                        rowHasTrailingSeparator = false
                    }
                }
                CsvState.Unquoted -> when (character) {
                    ',' -> finishField()
                    '"' -> invalidImport()
                    '\r', '\n' -> finishLine(character)
                    else -> field.append(character)
                }
                CsvState.Quoted -> when (character) {
                    '"' -> {
                        // Inside quotes a doubled quote stands for one literal quote, so the
                        // quoted field a""b reads as a"b.
                        if (index + 1 < text.length && text[index + 1] == '"') {
                            field.append('"')
                            index += 1
                        } else {
                            // A lone quote closes the field; after it only a comma or a line break
                            // may follow.
                            state = CsvState.AfterQuote
                        }
                    }
                    else -> field.append(character)
                }
                CsvState.AfterQuote -> when (character) {
                    ',' -> finishField()
                    '\r', '\n' -> finishLine(character)
                    else -> invalidImport()
                }
            }
            index += 1
        }
        // Input that ends inside an open quoted field is rejected.
        if (state == CsvState.Quoted) invalidImport()
        // Text ending in a line break was fully flushed by finishRow, e.g. "h\nm\n" gives two
        // rows, not three.
        if (rowHasTrailingSeparator && row.isEmpty() && field.isEmpty()) {
            return rows
        }
        // Flushes the last row when the text does not end with a line break; a trailing comma, as
        // in "a,", leaves a final empty field, giving ["a", ""].
        finishField()
        if (rows.size >= MaximumRows) invalidImport()
        rows += row.toList()
        return rows
    }

    /**
     * Checks the fixed identity columns (record type, schema, version 1, asset) and that the row
     * repeats the privacy level already read from the header row. It then collects network, quote
     * currency, period bounds, export time and output scale into one value that parse compares
     * across rows.
     */
    private fun parseMetadata(
        values: CsvValues,
        expectedRecordType: String,
        expectedPrivacyLevel: PaymentExportPrivacyLevel,
    ): PaymentExportImportMetadata {
        if (values.required("record_type") != expectedRecordType ||
            values.required("schema") != "alnemex_private_payment_export" ||
            parseInt(values.required("version")) != 1 ||
            values.required("asset") != "KAS"
        ) {
            invalidImport()
        }
        val privacyLevel = parsePrivacyLevel(values.required("privacy_level"))
        if (privacyLevel != expectedPrivacyLevel) invalidImport()
        return PaymentExportImportMetadata(
            privacyLevel = privacyLevel,
            network = parseNetwork(values.required("network")),
            quoteCurrency = values.required("quote_currency"),
            periodStartMillis = parseLong(values.required("period_start_millis")),
            periodEndExclusiveMillis = parseLong(
                values.required("period_end_exclusive_millis"),
            ),
            exportedAtMillis = parseLong(values.required("exported_at_millis")),
            outputScale = parseInt(values.required("output_scale")),
        )
    }

    /**
     * Counts are read as Int and sompi amounts as Long; the three fiat totals go through
     * parseExactDecimal with the export's outputScale.
     */
    private fun parseSummary(values: CsvValues, outputScale: Int): PaymentExportSummary =
        PaymentExportSummary(
            incomingEventCount = parseInt(values.required("incoming_event_count")),
            outgoingEventCount = parseInt(values.required("outgoing_event_count")),
            valuedEventCount = parseInt(values.required("valued_event_count")),
            unvaluedEventCount = parseInt(values.required("unvalued_event_count")),
            allocatedDisposalCount = parseInt(
                values.required("allocated_disposal_count"),
            ),
            unallocatedDisposalCount = parseInt(
                values.required("unallocated_disposal_count"),
            ),
            incomingAmountSompi = parseLong(values.required("incoming_amount_sompi")),
            outgoingAmountSompi = parseLong(values.required("outgoing_amount_sompi")),
            paymentNetworkFeeSompi = parseLong(
                values.required("payment_network_fee_sompi"),
            ),
            valuedIncomingFiatTotal = parseExactDecimal(
                values.required("valued_incoming_fiat_total"),
                outputScale,
            ),
            valuedOutgoingFiatTotal = parseExactDecimal(
                values.required("valued_outgoing_fiat_total"),
                outputScale,
            ),
            allocatedAcquisitionCostTotal = parseExactDecimal(
                values.required("allocated_acquisition_cost_total"),
                outputScale,
            ),
        )

    /**
     * Reads the proof columns every transaction row has. output_index and the per-transaction fee
     * may be blank and then become null. Event evidence is read only at the EvidencePackage level,
     * and valuation and acquisition are null when their columns are all blank.
     */
    private fun parseTransaction(
        values: CsvValues,
        metadata: PaymentExportImportMetadata,
    ): PaymentExportTransaction =
        PaymentExportTransaction(
            txId = values.required("tx_id"),
            outputIndex = values.optional("output_index")?.let(::parseInt),
            direction = parseEnum(
                values.required("direction"),
                values = PaymentLedgerDirection.entries,
                persistedValue = PaymentLedgerDirection::persistedValue,
            ),
            classification = parseEnum(
                values.required("classification"),
                values = PaymentLedgerClassification.entries,
                persistedValue = PaymentLedgerClassification::persistedValue,
            ),
            occurredAtMillis = parseLong(values.required("occurred_at_millis")),
            chainAcceptedAtMillis = parseLong(
                values.required("chain_accepted_at_millis"),
            ),
            amountSompi = parseLong(values.required("amount_sompi")),
            paymentNetworkFeeSompi = values.optional("tx_payment_network_fee_sompi")
                ?.let(::parseLong),
            eventEvidence = if (metadata.privacyLevel == PaymentExportPrivacyLevel.EvidencePackage) {
                parseEventEvidence(values)
            } else {
                null
            },
            valuation = parseValuation(values, metadata),
            acquisition = parseAcquisition(values, metadata),
        )

    /**
     * Returns null when every event evidence column is blank. Once any column is filled, each
     * column read with required must be filled too, so a partly filled group is rejected. The
     * free-text label and memo are restored from their spreadsheet-safe form.
     */
    private fun parseEventEvidence(values: CsvValues): PaymentExportEventEvidence? {
        if (values.allEmpty(EventEvidenceColumns)) return null
        return PaymentExportEventEvidence(
            eventId = values.required("event_id"),
            intentSha256 = values.required("intent_sha256"),
            paymentRequestId = values.optional("payment_request_id"),
            origin = parseEnum(
                values.required("origin"),
                values = PaymentLedgerOrigin.entries,
                persistedValue = PaymentLedgerOrigin::persistedValue,
            ),
            metadataConfidence = parseEnum(
                values.required("metadata_confidence"),
                values = PaymentLedgerMetadataConfidence.entries,
                persistedValue = PaymentLedgerMetadataConfidence::persistedValue,
            ),
            evidenceKind = parseEnum(
                values.required("evidence_kind"),
                values = PaymentLedgerEvidenceKind.entries,
                persistedValue = PaymentLedgerEvidenceKind::persistedValue,
            ),
            evidenceSha256 = values.required("evidence_sha256"),
            expectedAmountSompi = values.optional("expected_amount_sompi")?.let(::parseLong),
            economicGroupId = values.required("economic_group_id"),
            settlement = parseEnum(
                values.required("settlement"),
                values = PaymentLedgerSettlement.entries,
                persistedValue = PaymentLedgerSettlement::persistedValue,
            ),
            relationship = values.optional("relationship")?.let {
                parseEnum(
                    it,
                    values = PaymentLedgerRelationship.entries,
                    persistedValue = PaymentLedgerRelationship::persistedValue,
                )
            },
            relatedEventId = values.optional("related_event_id"),
            counterpartyLabel = values.optional("counterparty_label")
                ?.let(::restoreCsvText),
            counterpartyAddress = values.optional("counterparty_address"),
            sourceAddress = values.optional("source_address"),
            memo = values.optional("memo")?.let(::restoreCsvText),
            eventRevision = parseInt(values.required("event_revision")),
            createdAtMillis = parseLong(values.required("created_at_millis")),
            updatedAtMillis = parseLong(values.required("updated_at_millis")),
        )
    }

    private fun parseValuation(
        values: CsvValues,
        metadata: PaymentExportImportMetadata,
    ): PaymentExportValuation? {
        // Valuation evidence columns are included in the blank check, so a row with only evidence
        // filled does not return null and then fails on the required valuation columns.
        if (values.allEmpty(ValuationColumns + ValuationEvidenceColumns)) return null
        return PaymentExportValuation(
            unitPrice = parseExactDecimal(values.required("valuation_unit_price")),
            fiatValue = parseExactDecimal(
                values.required("valuation_fiat_value"),
                metadata.outputScale,
            ),
            source = parseEnum(
                values.required("valuation_source"),
                values = PaymentValuationSource.entries,
                persistedValue = PaymentValuationSource::persistedValue,
            ),
            method = parseEnum(
                values.required("valuation_method"),
                values = PaymentValuationMethod.entries,
                persistedValue = PaymentValuationMethod::persistedValue,
            ),
            priceTimestampMillis = parseLong(
                values.required("valuation_price_timestamp_millis"),
            ),
            evidence = if (metadata.privacyLevel == PaymentExportPrivacyLevel.EvidencePackage) {
                parseValuationEvidence(values)
            } else {
                null
            },
        )
    }

    /**
     * Same all-or-required rule as the event evidence. The source reference and the original value
     * go through restoreCsvText; the previous revision hash may be blank for a first revision.
     */
    private fun parseValuationEvidence(values: CsvValues): PaymentExportValuationEvidence? {
        if (values.allEmpty(ValuationEvidenceColumns)) return null
        return PaymentExportValuationEvidence(
            valuationId = values.required("valuation_id"),
            revisionSha256 = values.required("valuation_revision_sha256"),
            sourceReference = values.optional("valuation_source_reference")
                ?.let(::restoreCsvText),
            evidenceSha256 = values.required("valuation_evidence_sha256"),
            originalValue = restoreCsvText(
                values.required("valuation_original_value"),
            ),
            capturedAtMillis = parseLong(
                values.required("valuation_captured_at_millis"),
            ),
            timeZoneOffsetMinutes = parseInt(
                values.required("valuation_time_zone_offset_minutes"),
            ),
            revision = parseInt(values.required("valuation_revision")),
            previousRevisionSha256 = values.optional(
                "valuation_previous_revision_sha256",
            ),
        )
    }

    private fun parseAcquisition(
        values: CsvValues,
        metadata: PaymentExportImportMetadata,
    ): PaymentExportAcquisition? {
        if (values.allEmpty(AcquisitionColumns + AcquisitionEvidenceColumns)) {
            return null
        }
        // Parsed before the object is built because the evidence parser needs the count to check
        // the pipe lists.
        val allocationCount = parseInt(values.required("acquisition_allocation_count"))
        return PaymentExportAcquisition(
            totalCost = parseExactDecimal(
                values.required("acquisition_total_cost"),
                metadata.outputScale,
            ),
            method = parseEnum(
                values.required("acquisition_method"),
                values = PaymentLotSelectionMethod.entries,
                persistedValue = PaymentLotSelectionMethod::persistedValue,
            ),
            allocationCount = allocationCount,
            evidence = if (metadata.privacyLevel == PaymentExportPrivacyLevel.EvidencePackage) {
                parseAcquisitionEvidence(values, metadata.outputScale, allocationCount)
            } else {
                null
            },
        )
    }

    private fun parseAcquisitionEvidence(
        values: CsvValues,
        outputScale: Int,
        allocationCount: Int,
    ): PaymentExportAcquisitionEvidence? {
        if (values.allEmpty(AcquisitionEvidenceColumns)) return null
        val lotIds = splitPipe(values.required("acquisition_lot_ids"))
        val amounts = splitPipe(values.required("acquisition_amounts_sompi"))
        val costs = splitPipe(values.required("acquisition_costs"))
        // Caps allocations at 1,000 and requires each pipe list to have exactly that many items. A
        // count of 0 or below always fails, because a required, non-empty string splits into at
        // least one item.
        if (
            allocationCount > 1_000 ||
            lotIds.size != allocationCount ||
            amounts.size != allocationCount ||
            costs.size != allocationCount
        ) {
            invalidImport()
        }
        // Items are paired by position, e.g. count 2 with "L1|L2", "5|7" and "0.10|0.20" gives the
        // allocations (L1, 5, 0.10) and (L2, 7, 0.20).
        return PaymentExportAcquisitionEvidence(
            planId = values.required("acquisition_plan_id"),
            allocations = List(allocationCount) { index ->
                PaymentExportAllocation(
                    lotId = lotIds[index],
                    amountSompi = parseLong(amounts[index]),
                    acquisitionCost = parseExactDecimal(costs[index], outputScale),
                )
            },
        )
    }

    // Removes the leading apostrophe that keeps spreadsheet apps from treating text as a formula.
    private fun restoreCsvText(value: String): String {
        // A doubled leading apostrophe stands for a literal one, so "''x" becomes "'x".
        if (value.startsWith("''")) return value.drop(1)
        if (!value.startsWith("'")) return value
        val stripped = value.drop(1)
        // The apostrophe is dropped only when the next non-space character is a formula trigger:
        // "'=SUM" becomes "=SUM" and "' -1" becomes " -1", while "'hello" is kept unchanged.
        return when (stripped.trimStart(' ').firstOrNull()) {
            '=', '+', '-', '@', '\t', '\r', '\n' -> stripped
            else -> value
        }
    }

    private fun splitPipe(value: String): List<String> {
        val items = value.split('|')
        // Empty items are rejected, so "a||b" or a trailing "|" fails instead of yielding blank
        // ids or amounts.
        if (items.any(String::isEmpty)) invalidImport()
        return items
    }

    /**
     * Layouts nest: Summary has 23 columns, TransactionProof adds the 16 proof columns for 39, and
     * EvidencePackage adds 32 evidence columns for 71.
     */
    private fun columns(privacyLevel: PaymentExportPrivacyLevel): List<String> {
        val privacyColumns = when (privacyLevel) {
            PaymentExportPrivacyLevel.Summary -> emptyList()
            PaymentExportPrivacyLevel.TransactionProof -> ProofColumns
            PaymentExportPrivacyLevel.EvidencePackage -> ProofColumns + EvidenceColumns
        }
        return MetadataColumns + SummaryColumns + privacyColumns
    }

    /**
     * Tokenizer states: at the start of a field, inside an unquoted field, inside a quoted field,
     * and just after a closing quote.
     */
    private enum class CsvState {
        FieldStart,
        Unquoted,
        Quoted,
        AfterQuote,
    }
    /**
     * Gives name-based access to one row, treating an empty field the same as a missing one.
     */
    private class CsvValues(
        private val values: List<String>,
        private val indexes: Map<String, Int>,
    ) {
        /**
         * An empty field counts as missing, so required columns must hold text.
         */
        fun required(name: String): String = optional(name) ?: invalidImport()

        fun optional(name: String): String? =
            indexes[name]?.let(values::get)?.takeIf(String::isNotEmpty)

        // Columns that are not part of the layout count as empty.
        fun allEmpty(names: Collection<String>): Boolean =
            names.all { indexes[it]?.let(values::get)?.isEmpty() != false }

        /**
         * Used to enforce that a record type leaves another type's columns blank.
         */
        fun requireEmpty(names: Collection<String>) {
            if (!allEmpty(names)) invalidImport()
        }
    }
    
    /**
     * Shared by every row; "privacy_level" must stay at index 3 because parse reads it by position
     * before the layout is known.
     */
    private val MetadataColumns = listOf(
        "record_type", "schema", "version", "privacy_level",
        "network", "asset", "quote_currency", "period_start_millis",
        "period_end_exclusive_millis", "exported_at_millis", "output_scale",
    )
    
    /**
     * Filled only on the summary row; transaction rows must leave these 12 columns blank.
     */
    private val SummaryColumns = listOf(
        "incoming_event_count", "outgoing_event_count", "valued_event_count",
        "unvalued_event_count", "allocated_disposal_count",
        "unallocated_disposal_count", "incoming_amount_sompi",
        "outgoing_amount_sompi", "payment_network_fee_sompi",
        "valued_incoming_fiat_total", "valued_outgoing_fiat_total",
        "allocated_acquisition_cost_total",
    )
    
    /**
     * The 16 per-transaction columns in the TransactionProof and EvidencePackage layouts; their
     * valuation and acquisition names are repeated in ValuationColumns and AcquisitionColumns.
     */
    private val ProofColumns = listOf(
        "tx_id", "output_index", "direction", "classification",
        "occurred_at_millis", "chain_accepted_at_millis", "amount_sompi",
        "tx_payment_network_fee_sompi", "valuation_unit_price",
        "valuation_fiat_value", "valuation_source", "valuation_method",
        "valuation_price_timestamp_millis", "acquisition_total_cost",
        "acquisition_method", "acquisition_allocation_count",
    )
    /**
     * The 19 columns read by parseEventEvidence.
     */
    private val EventEvidenceColumns = listOf(
        "event_id", "intent_sha256", "payment_request_id", "origin",
        "metadata_confidence", "evidence_kind", "evidence_sha256",
        "expected_amount_sompi", "economic_group_id", "settlement",
        "relationship", "related_event_id", "counterparty_label",
        "counterparty_address", "source_address", "memo",
        "event_revision", "created_at_millis", "updated_at_millis",
    )
    /**
     * The nine columns read by parseValuationEvidence; they also count toward whether a valuation
     * is present.
     */
    private val ValuationEvidenceColumns = listOf(
        "valuation_id", "valuation_revision_sha256",
        "valuation_source_reference", "valuation_evidence_sha256",
        "valuation_original_value", "valuation_captured_at_millis",
        "valuation_time_zone_offset_minutes", "valuation_revision",
        "valuation_previous_revision_sha256",
    )
    /**
     * The four columns read by parseAcquisitionEvidence; three of them hold pipe-separated lists.
     */
    private val AcquisitionEvidenceColumns = listOf(
        "acquisition_plan_id", "acquisition_lot_ids",
        "acquisition_amounts_sompi", "acquisition_costs",
    )
    /**
     * The 32 columns that exist only in the EvidencePackage layout.
     */
    private val EvidenceColumns =
        EventEvidenceColumns + ValuationEvidenceColumns + AcquisitionEvidenceColumns
    /**
     * A subset of ProofColumns, used only to detect whether a row carries a valuation.
     */
    private val ValuationColumns = listOf(
        "valuation_unit_price", "valuation_fiat_value", "valuation_source",
        "valuation_method", "valuation_price_timestamp_millis",
    )
    /**
     * A subset of ProofColumns, used only to detect whether a row carries an acquisition.
     */
    private val AcquisitionColumns = listOf(
        "acquisition_total_cost", "acquisition_method",
        "acquisition_allocation_count",
    )
}
