/*
 * Turns exported payment bytes back into a PaymentExportDocument, but only when they are exactly
 * what the encoder produces. parse first caps the size and decodes strict UTF-8. It then hands the
 * text to the JSON or CSV parser and checks transaction identities and cross-field consistency.
 * Finally it re-encodes through PaymentExportCodec and requires a byte-for-byte match with the
 * input. Rejections come back as Failure codes rather than exceptions.
 */
package com.alnemex.android.wallet.ledger

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

object PaymentExportImporter {
    /**
     * That is 8,388,608 bytes; anything larger is rejected before copying or decoding.
     */
    const val maximumInputBytes: Int = 8 * 1024 * 1024

    /** Parses, validates, and accepts only the exact documents this encoder can emit. */
    fun parse(input: ByteArray, format: PaymentExportFormat): PaymentExportImportResult {
        if (input.size > maximumInputBytes) {
            return PaymentExportImportResult.Failure(PaymentExportImportFailureCode.InputTooLarge)
        }
        // Decoding and the final comparison both use this private copy, so later changes to the
        // caller's array cannot affect the result.
        val copy = input.copyOf()
        val text =
            decodeUtf8(copy)
                ?: return PaymentExportImportResult.Failure(
                    PaymentExportImportFailureCode.InvalidEncoding,
                )
        val document = try {
            when (format) {
                PaymentExportFormat.Json -> PaymentExportJsonParser.parse(text)
                PaymentExportFormat.Csv -> PaymentExportCsvParser.parse(text)
            }
        } catch (error: Exception) {
            return PaymentExportImportResult.Failure(PaymentExportImportFailureCode.InvalidDocument)
        }
        if (!document.hasUniqueTransactionIdentities() || !document.isImportOnlyConsistent()) {
            return PaymentExportImportResult.Failure(PaymentExportImportFailureCode.InvalidDocument)
        }
        // This is a round-trip check: a document that parses but differs from the encoder's output
        // in spacing, key order or number form fails with NonCanonicalDocument.
        val canonical = try {
            PaymentExportCodec.encode(document, format)
        } catch (error: Exception) {
            return PaymentExportImportResult.Failure(PaymentExportImportFailureCode.InvalidDocument)
        }
        if (!canonical.contentEquals(copy)) {
            return PaymentExportImportResult.Failure(
                PaymentExportImportFailureCode.NonCanonicalDocument,
            )
        }
        return PaymentExportImportResult.Imported(document)
    }

    /**
     * Identity is the (txId, outputIndex) pair. HashSet.add returns false for a repeat, and all
     * stops at the first false.
     */
    private fun PaymentExportDocument.hasUniqueTransactionIdentities(): Boolean {
        val identities = HashSet<PaymentExportTransactionIdentity>(transactions.size)
        return transactions.all {
            identities.add(PaymentExportTransactionIdentity(it.txId, it.outputIndex))
        }
    }

    /**
     * Checks four things in one pass: occurredAtMillis never decreases (equal values pass), the
     * classification is valid for the Economic intent, any valuation's fiat value matches a
     * recomputation, and event, valuation and plan IDs are unique across the document.
     */
    private fun PaymentExportDocument.isImportOnlyConsistent(): Boolean {
        val eventIds = HashSet<String>()
        val valuationIds = HashSet<String>()
        val acquisitionPlanIds = HashSet<String>()
        var previousOccurredAt: Long? = null
        return transactions.all { transaction ->
            if (previousOccurredAt?.let { it > transaction.occurredAtMillis } == true ||
                !PaymentLedgerCanonical.classificationIsValid(
                    PaymentLedgerIntentClass.Economic,
                    transaction.direction,
                    transaction.classification,
                )
            ) {
                // Because all is inline, this return leaves isImportOnlyConsistent itself, not
                // just the lambda.
                return false
            }
            previousOccurredAt = transaction.occurredAtMillis
            transaction.valuation?.let { valuation ->
                val expectedFiat =
                    runCatching {
                        valuation.unitPrice.fiatAmount(
                            transaction.amountSompi,
                            outputScale,
                        )
                    }.getOrNull() ?: return false
                if (expectedFiat != valuation.fiatValue) return false
                // Only valuations whose evidence carries an ID take part in the uniqueness check.
                valuation.evidence?.valuationId?.let { if (!valuationIds.add(it)) return false }
            }
            transaction.eventEvidence?.eventId?.let { if (!eventIds.add(it)) return false }
            transaction.acquisition?.evidence?.planId?.let {
                if (!acquisitionPlanIds.add(it)) return false
            }
            true
        }
    }

    private fun decodeUtf8(input: ByteArray): String? {
        // A leading UTF-8 byte-order mark makes decoding fail with null instead of being skipped.
        if (input.size >= 3 &&
            input[0] == 0xEF.toByte() &&
            input[1] == 0xBB.toByte() &&
            input[2] == 0xBF.toByte()
        ) {
            return null
        }
        return runCatching {
            // REPORT makes malformed or unmappable bytes throw CharacterCodingException, which
            // runCatching turns into null, instead of letting them be replaced silently.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(input))
                .toString()
        }.getOrNull()
    }
}
