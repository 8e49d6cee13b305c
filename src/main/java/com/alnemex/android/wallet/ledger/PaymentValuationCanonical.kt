/*
 * Builds deterministic SHA-256 identifiers and revision hashes for valuation records, and checks
 * that a valuation point is well formed. Each hash input starts with a fixed tag line, followed by
 * one "name=value" line per field, joined with newlines. Text values go through textField, which
 * adds a byte-length prefix. pointIsValid recomputes valuationId and revisionSha256 from the
 * point's own fields, so a stored point whose fields were changed after hashing fails validation.
 * Any change to a tag, field name or field order changes every derived id.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.protocol.Hashing

object PaymentValuationCanonical {
    /**
     * The same root, event and currency always give the same id. For example, quote currency "USD"
     * adds the line "quote_currency=3:USD".
     */
    fun valuationId(
        walletRootId: String,
        eventId: String,
        quoteCurrency: String,
    ): String =
        Hashing.sha256Hex(
            listOf(
                "ALNEMEX_PAYMENT_VALUATION_ID_V1",
                textField("wallet_root_id", walletRootId),
                textField("event_id", eventId),
                textField("quote_currency", quoteCurrency),
            ).joinToString("\n"),
        )

    /**
     * The hash does not cover the wallet root, event or currency directly; pointIsValid binds them
     * by also requiring valuationId to match. previousRevisionSha256 chains each revision to the
     * one before it.
     */
    fun revisionSha256(point: PaymentValuationPoint): String =
        Hashing.sha256Hex(
            listOf(
                "ALNEMEX_PAYMENT_VALUATION_REVISION_V1",
                textField("valuation_id", point.valuationId),
                "revision=${point.revision}",
                textField("previous_revision_sha256", point.previousRevisionSha256),
                textField("unit_price_coefficient", point.unitPrice.coefficient),
                "unit_price_scale=${point.unitPrice.scale}",
                textField("source", point.source.persistedValue),
                textField("method", point.method.persistedValue),
                textField("source_reference", point.sourceReference),
                textField("evidence_sha256", point.evidenceSha256),
                textField("original_value", point.originalValue),
                "price_timestamp_millis=${point.priceTimestampMillis}",
                "captured_at_millis=${point.capturedAtMillis}",
                "time_zone_offset_minutes=${point.timeZoneOffsetMinutes}",
            ).joinToString("\n"),
        )

    /**
     * The lot id covers the valuation revision hash but no amounts, so the same event valued under
     * a different revision gets a different lot id.
     */
    fun lotId(lot: AcquisitionLot): String =
        Hashing.sha256Hex(
            listOf(
                "ALNEMEX_PAYMENT_ACQUISITION_LOT_V1",
                textField("wallet_root_id", lot.walletRootId),
                textField("event_id", lot.eventId),
                textField("quote_currency", lot.quoteCurrency),
                textField("valuation_id", lot.valuationId),
                textField("valuation_revision_sha256", lot.valuationRevisionSha256),
            ).joinToString("\n"),
        )

    /**
     * Allocation order is part of the hash, so listing the same allocations in a different order
     * gives a different plan id.
     */
    fun planId(plan: PaymentLotAllocationPlan): String =
        Hashing.sha256Hex(
            buildList {
                add("ALNEMEX_PAYMENT_LOT_ALLOCATION_PLAN_V1")
                add(textField("wallet_root_id", plan.walletRootId))
                add(textField("disposal_event_id", plan.disposalEventId))
                add(textField("quote_currency", plan.quoteCurrency))
                add(textField("method", plan.method.persistedValue))
                add("output_scale=${plan.outputScale}")
                // The count goes in before the allocation lines, which ties the hash to the length
                // of the list.
                add("allocation_count=${plan.allocations.size}")
                plan.allocations.forEach { allocation ->
                    add(
                        "allocation=${allocation.lotId}:" +
                            "${allocation.amountSompi}:" +
                            "${allocation.acquisitionCost.coefficient}:" +
                            "${allocation.acquisitionCost.scale}",
                    )
                }
            }.joinToString("\n"),
        )

    /**
     * Cheap field checks come first, and && stops at the first failure, so the two hashes are only
     * computed for points that pass them. A PriceProvider source must also carry a
     * sourceReference.
     */
    fun pointIsValid(point: PaymentValuationPoint): Boolean =
        PaymentLedgerCanonical.isRootId(point.walletRootId) &&
            PaymentLedgerCanonical.isHash(point.eventId) &&
            isQuoteCurrency(point.quoteCurrency) &&
            point.unitPrice.coefficient != "0" &&
            sourceMethodIsValid(point.source, point.method) &&
            PaymentLedgerCanonical.isOptionalText(
                point.sourceReference,
                256,
            ) &&
            (point.source != PaymentValuationSource.PriceProvider || point.sourceReference != null) &&
            PaymentLedgerCanonical.isHash(point.evidenceSha256) &&
            isRequiredText(point.originalValue, 256) &&
            point.priceTimestampMillis > 0L &&
            point.capturedAtMillis >= point.priceTimestampMillis &&
            point.timeZoneOffsetMinutes in -840..840 &&
            point.revision >= 0 &&
            when (point.revision) {
                // Revision 0 starts the chain and must have no predecessor. Any later revision
                // must name a valid previous hash.
                0 -> point.previousRevisionSha256 == null
                else -> point.previousRevisionSha256?.let(PaymentLedgerCanonical::isHash) == true
            } &&
            point.valuationId == valuationId(point.walletRootId, point.eventId, point.quoteCurrency) &&
            point.revisionSha256 == revisionSha256(point)

    /**
     * Checks shape only: exactly three ASCII uppercase letters. "USD" passes; "usd" and "US" fail.
     */
    fun isQuoteCurrency(value: String): Boolean =
        value.length == 3 &&
            value.all { character -> character in 'A'..'Z' }

    /**
     * This is a when expression with no else branch, so it must cover every source, and a new
     * source needs its own branch here before the code compiles.
     */
    fun sourceMethodIsValid(
        source: PaymentValuationSource,
        method: PaymentValuationMethod,
    ): Boolean =
        when (source) {
            // A provider price may be taken at the event or filled in later.
            PaymentValuationSource.PriceProvider ->
                method in setOf(
                    PaymentValuationMethod.SpotAtEvent,
                    PaymentValuationMethod.LaterBackfill,
                )
            PaymentValuationSource.ManualEvidence -> method == PaymentValuationMethod.Manual
            PaymentValuationSource.PaymentRequest -> method == PaymentValuationMethod.SpotAtEvent
            PaymentValuationSource.PointOfSale -> method == PaymentValuationMethod.InvoiceLocked
        }

    /**
     * The limit counts UTF-8 bytes, not characters: "é" is one character but two bytes. Empty
     * strings and strings containing NUL are rejected.
     */
    fun isRequiredText(value: String, maxUtf8Bytes: Int): Boolean =
        value.isNotEmpty() &&
            value.none { character -> character == '\u0000' } &&
            value.toByteArray(Charsets.UTF_8).size <= maxUtf8Bytes

    // Each field carries its UTF-8 byte length so adjacent values cannot be confused; null is marked as -1.
    private fun textField(name: String, value: String?): String {
        // A null value gives "name=-1:", which no real string can produce, because a byte length
        // is never negative.
        if (value == null) return "$name=-1:"
        val utf8 = value.toByteArray(Charsets.UTF_8)
        return "$name=${utf8.size}:$value"
    }
}
