/*
 * Creates and extends revisioned fiat valuations for ledger events, mapping every failure to a
 * result code rather than an exception. value is gated by the feature configuration and accepts
 * only a first revision, with number 0 and no previous hash. Both appendRevision overloads enforce
 * the chain rules. The next revision must keep the same currency, its number must be exactly one
 * higher, and its previous hash must equal the current revisionSha256. point builds the stored
 * record, deriving the valuation id from wallet, event and currency, and a revision hash computed
 * over the record itself. localDayIndex maps an instant to a local calendar day number.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.WalletV2FeatureConfiguration

object PaymentValuation {
    fun value(
        configuration: WalletV2FeatureConfiguration,
        event: PaymentLedgerEvent,
        draft: PaymentValuationDraft,
    ): PaymentValuationResult {
        if (!PaymentValuationAvailability.isEnabled(configuration)) {
            return PaymentValuationResult.Disabled
        }
        return try {
            requireValuationEvent(event)
            // The price is not allowed to be captured earlier than the event it values, and this
            // check runs before the draft's own fields are checked.
            if (draft.capturedAtMillis < event.occurredAtMillis) {
                paymentValuationFail(PaymentValuationFailureCode.InvalidRequest)
            }
            validateDraft(draft)
            // validateDraft already rejects a previous hash when the revision is 0, so the
            // remaining requirement here is that the revision is exactly 0.
            if (draft.revision != 0 || draft.previousRevisionSha256 != null) {
                paymentValuationFail(PaymentValuationFailureCode.InvalidRevision)
            }
            PaymentValuationResult.Valued(point(event.walletRootId, event.eventId, draft))
        } catch (error: PaymentValuationException) {
            PaymentValuationResult.Failure(error.code)
        } catch (error: ArithmeticException) {
            PaymentValuationResult.Failure(PaymentValuationFailureCode.AmountOverflow)
        } catch (error: Exception) {
            PaymentValuationResult.Failure(PaymentValuationFailureCode.InvalidRequest)
        }
    }

    fun appendRevision(
        current: PaymentValuationPoint,
        next: PaymentValuationDraft,
    ): PaymentValuationResult = try {
        if (!current.isValid) paymentValuationFail(PaymentValuationFailureCode.InvalidRevision)
        validateDraft(next)
        // Int.MAX_VALUE is rejected before the revision + 1 comparison, because Kotlin Int
        // addition wraps to a negative value instead of throwing.
        if (
            current.revision == Int.MAX_VALUE ||
            next.quoteCurrency != current.quoteCurrency ||
            next.revision != current.revision + 1 ||
            next.previousRevisionSha256 != current.revisionSha256
        ) {
            paymentValuationFail(PaymentValuationFailureCode.InvalidRevision)
        }
        // The candidate takes the wallet and event from current, so a draft cannot move a
        // valuation to another event.
        val candidate = point(current.walletRootId, current.eventId, next)
        // The id is recomputed from current's wallet, event and the already matched currency, so
        // this rejects a current whose stored id differs from that derivation.
        if (candidate.valuationId != current.valuationId) {
            paymentValuationFail(PaymentValuationFailureCode.InvalidRevision)
        }
        PaymentValuationResult.Valued(candidate)
    } catch (error: PaymentValuationException) {
        PaymentValuationResult.Failure(error.code)
    } catch (error: ArithmeticException) {
        PaymentValuationResult.Failure(PaymentValuationFailureCode.AmountOverflow)
    } catch (error: Exception) {
        PaymentValuationResult.Failure(PaymentValuationFailureCode.InvalidRequest)
    }

    /**
     * Validates a fully built next point against current instead of building it from a draft. In
     * addition to the chain rules, it requires both points to be valid and to share their
     * valuation id, wallet root and event id.
     */
    fun appendRevision(
        current: PaymentValuationPoint,
        next: PaymentValuationPoint,
    ): PaymentValuationResult = try {
        if (
            !current.isValid ||
            !next.isValid ||
            current.valuationId != next.valuationId ||
            current.walletRootId != next.walletRootId ||
            current.eventId != next.eventId ||
            current.quoteCurrency != next.quoteCurrency ||
            current.revision == Int.MAX_VALUE ||
            next.revision != current.revision + 1 ||
            next.previousRevisionSha256 != current.revisionSha256
        ) {
            paymentValuationFail(PaymentValuationFailureCode.InvalidRevision)
        }
        PaymentValuationResult.Valued(next)
    } catch (error: PaymentValuationException) {
        PaymentValuationResult.Failure(error.code)
    } catch (error: ArithmeticException) {
        PaymentValuationResult.Failure(PaymentValuationFailureCode.AmountOverflow)
    } catch (error: Exception) {
        PaymentValuationResult.Failure(PaymentValuationFailureCode.InvalidRequest)
    }

    private fun point(
        walletRootId: String,
        eventId: String,
        draft: PaymentValuationDraft,
    ): PaymentValuationPoint {
        val identity = PaymentValuationCanonical.valuationId(
            walletRootId,
            eventId,
            draft.quoteCurrency,
        )
        // revisionSha256 is left empty here because the hash is computed over this provisional
        // record and copied in afterwards.
        val provisional = PaymentValuationPoint(
            valuationId = identity,
            revisionSha256 = "",
            walletRootId = walletRootId,
            eventId = eventId,
            quoteCurrency = draft.quoteCurrency,
            unitPrice = draft.unitPrice,
            source = draft.source,
            method = draft.method,
            sourceReference = draft.sourceReference,
            evidenceSha256 = draft.evidenceSha256,
            originalValue = draft.originalValue,
            priceTimestampMillis = draft.priceTimestampMillis,
            capturedAtMillis = draft.capturedAtMillis,
            timeZoneOffsetMinutes = draft.timeZoneOffsetMinutes,
            revision = draft.revision,
            previousRevisionSha256 = draft.previousRevisionSha256,
        )
        val signed = provisional.copy(
            revisionSha256 = PaymentValuationCanonical.revisionSha256(provisional)
        )
        // Validity is checked on the finished record, after the hash has been filled in.
        if (!signed.isValid) paymentValuationFail(PaymentValuationFailureCode.InvalidRequest)
        return signed
    }

    private fun requireValuationEvent(event: PaymentLedgerEvent) {
        if (
            !event.isValid() ||
            event.status != PaymentLedgerStatus.Accepted ||
            event.intentClass != PaymentLedgerIntentClass.Economic
        ) paymentValuationFail(PaymentValuationFailureCode.InvalidRequest)
    }

    private fun validateDraft(draft: PaymentValuationDraft) {
        // The UTC offset is limited to ±840 minutes (±14 hours), and the capture time must not
        // precede the price timestamp.
        if (
            !PaymentValuationCanonical.isQuoteCurrency(draft.quoteCurrency) ||
            draft.unitPrice.coefficient == "0" ||
            !PaymentValuationCanonical.sourceMethodIsValid(draft.source, draft.method) ||
            !PaymentLedgerCanonical.isOptionalText(
                draft.sourceReference,
                256,
            ) ||
            !PaymentLedgerCanonical.isHash(draft.evidenceSha256) ||
            !PaymentValuationCanonical.isRequiredText(
                draft.originalValue,
                256,
            ) ||
            draft.priceTimestampMillis <= 0 ||
            draft.capturedAtMillis < draft.priceTimestampMillis ||
            draft.timeZoneOffsetMinutes !in -840..840
        ) paymentValuationFail(PaymentValuationFailureCode.InvalidRequest)
        // This check runs after the general checks, so a price-provider draft without a reference
        // yields MissingSource only when everything else is well formed.
        if (
            draft.source == PaymentValuationSource.PriceProvider &&
            draft.sourceReference == null
        ) paymentValuationFail(PaymentValuationFailureCode.MissingSource)
        // Revision 0 must carry no previous hash, and any later revision must carry a well-formed
        // one.
        if (
            draft.revision < 0 ||
            (draft.revision == 0 && draft.previousRevisionSha256 != null) ||
            (
                draft.revision > 0 &&
                    (
                        draft.previousRevisionSha256 == null ||
                            !PaymentLedgerCanonical.isHash(draft.previousRevisionSha256)
                        )
                )
        ) paymentValuationFail(PaymentValuationFailureCode.InvalidRevision)
    }
}

private const val SOMPI_PER_KAS = 100_000_000L
private const val MILLIS_PER_MINUTE = 60_000L
private const val MILLIS_PER_DAY = 86_400_000L

/**
 * Index of the local calendar day containing the instant, for a fixed UTC offset in minutes (at most ±14 hours).
 */
fun localDayIndex(timestampMillis: Long, offsetMinutes: Int): Long {
    if (offsetMinutes !in -840..840) paymentValuationFail(PaymentValuationFailureCode.InvalidRequest)
    // The whole-day part and the remainder are handled separately, so the offset is added only to
    // a value in [0, one day) and the sum cannot overflow. For example, an instant at day 1 plus
    // 23 hours with offset +120 gives 1 + floorDiv(82,800,000 + 7,200,000, 86,400,000) = 2. An
    // instant at day 1 plus 1 hour with offset −120 gives 1 + floorDiv(−3,600,000, 86,400,000) =
    // 0.
    return Math.floorDiv(timestampMillis, MILLIS_PER_DAY) + Math.floorDiv(Math.floorMod(timestampMillis, MILLIS_PER_DAY) + offsetMinutes.toLong() * MILLIS_PER_MINUTE, MILLIS_PER_DAY)
}

/**
 * Wraps a block in the same exception-to-result mapping that the public functions use:
 * PaymentValuationException keeps its code, ArithmeticException becomes AmountOverflow, and any
 * other exception becomes InvalidRequest.
 */
private inline fun valuationResult(block: () -> PaymentValuationResult): PaymentValuationResult = try { block() } catch (e: PaymentValuationException) { PaymentValuationResult.Failure(e.code) } catch (_: ArithmeticException) { PaymentValuationResult.Failure(PaymentValuationFailureCode.AmountOverflow) } catch (_: Exception) { PaymentValuationResult.Failure(PaymentValuationFailureCode.InvalidRequest) }
/**
 * Returns Nothing, so after a call the compiler treats the code that follows as reached only when
 * the check passed.
 */
internal fun paymentValuationFail(code: PaymentValuationFailureCode): Nothing = throw PaymentValuationException(code)
