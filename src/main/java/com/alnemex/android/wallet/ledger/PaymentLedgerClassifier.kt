/*
 * Decides what ledger events, if any, one payment intent produces, and returns Disabled, Excluded,
 * Classified or Failure. classify checks cheap gates in a fixed order: network availability,
 * communication intents, an exclusion carried by the origin, and internal intents that are not own
 * transfers. Only then does it validate and build events. events selects outputs by direction,
 * sums them, computes settlement and builds one Pending event per output. A PaymentLedgerException
 * becomes a Failure with its code, and any other exception becomes Failure(InvalidRequest).
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.WalletV2FeatureConfiguration

internal object PaymentLedgerClassifier {
    fun classify(
        configuration: WalletV2FeatureConfiguration,
        intent: PaymentLedgerIntent
    ): PaymentLedgerClassificationResult {
        // Availability is checked first, so on a disabled network an intent is never reported as
        // excluded or failed.
        if (!PaymentLedgerAvailability.isEnabled(configuration, intent.network)) {
            return PaymentLedgerClassificationResult.Disabled
        }
        // Communication intents are always excluded. The origin's own exclusion reason takes
        // precedence over the generic CommunicationIntent reason.
        if (intent.intentClass == PaymentLedgerIntentClass.Communication) {
            return PaymentLedgerClassificationResult.Excluded(
                intent.origin.exclusionReason
                    ?: PaymentLedgerExclusionReason.CommunicationIntent
            )
        }
        // Any other intent whose origin carries an exclusion reason is excluded before validation
        // runs.
        intent.origin.exclusionReason?.let {
            return PaymentLedgerClassificationResult.Excluded(it)
        }
        // Internal intents produce events only as own transfers.
        if (intent.intentClass == PaymentLedgerIntentClass.Internal &&
            intent.direction != PaymentLedgerDirection.OwnTransfer
        ) {
            return PaymentLedgerClassificationResult.Excluded(
                PaymentLedgerExclusionReason.InternalTransaction
            )
        }
        return try {
            val built = events(intent)
            if (built.events != null) {
                PaymentLedgerClassificationResult.Classified(built.events)
            } else {
                // events sets exactly one of events or exclusion, so exclusion is non-null on this
                // branch.
                PaymentLedgerClassificationResult.Excluded(checkNotNull(built.exclusion))
            }
        } catch (e: PaymentLedgerException) {
            PaymentLedgerClassificationResult.Failure(e.code)
        } catch (e: Exception) {
            PaymentLedgerClassificationResult.Failure(
                PaymentLedgerFailureCode.InvalidRequest
            )
        }
    }

    private fun events(intent: PaymentLedgerIntent): EventBuildResult {
        validate(intent)
        // Incoming and OwnTransfer keep WalletOwned outputs, Outgoing keeps External ones, and
        // Change is never kept. Sorting by outputIndex fixes the event order. For example, an
        // Outgoing intent with outputs 2:External 500, 0:Change 100 and 1:External 300 yields
        // [1:300, 2:500].
        val relevant = intent.outputs.sortedBy { it.outputIndex }.filter { output ->
            when (intent.direction) {
                PaymentLedgerDirection.Incoming ->
                    output.ownership == PaymentLedgerOutputOwnership.WalletOwned

                PaymentLedgerDirection.Outgoing ->
                    output.ownership == PaymentLedgerOutputOwnership.External

                PaymentLedgerDirection.OwnTransfer ->
                    output.ownership == PaymentLedgerOutputOwnership.WalletOwned
            }
        }
        // If every output is Change, the reason is ChangeOnly. Otherwise it is NoEconomicOutput,
        // such as an Outgoing intent whose outputs are all WalletOwned.
        if (relevant.isEmpty()) {
            val exclusion = if (intent.outputs.all {
                    it.ownership == PaymentLedgerOutputOwnership.Change
                }
            ) PaymentLedgerExclusionReason.ChangeOnly else
                PaymentLedgerExclusionReason.NoEconomicOutput
            return EventBuildResult(events = null, exclusion = exclusion)
        }
        // addExact turns a Long overflow into AmountOverflow instead of letting the sum wrap to a
        // wrong total.
        val total = try {
            relevant.fold(0L) { sum, output ->
                Math.addExact(sum, output.amountSompi)
            }
        } catch (e: ArithmeticException) {
            paymentLedgerFail(PaymentLedgerFailureCode.AmountOverflow)
        }
        // Settlement uses the sum of relevant outputs only: outputs 300 and 500 against an
        // expected 1000 give Partial.
        val settlement = settlement(total, intent.expectedAmountSompi)
        val classification = resolvedClassification(intent)
        // The intent digest is computed once and shared by every event of this intent.
        val intentDigest = PaymentLedgerCanonical.intentSha256(intent)
        // New events start Pending at revision 0 with no txId or chain acceptance time, and
        // updatedAtMillis equals createdAtMillis.
        val events = relevant.mapIndexed { index, output ->
            PaymentLedgerEvent(
                eventId = "",
                walletRootId = intent.walletRootId,
                intentSha256 = intentDigest,
                txId = null,
                outputIndex = output.outputIndex,
                paymentRequestId = intent.paymentRequestId,
                network = intent.network,
                intentClass = intent.intentClass,
                origin = intent.origin,
                metadataConfidence = intent.metadataConfidence,
                evidenceKind = intent.evidenceKind,
                evidenceSha256 = intent.evidenceSha256,
                chainAcceptedAtMillis = null,
                direction = intent.direction,
                classification = classification,
                asset = "KAS",
                amountSompi = output.amountSompi,
                // The network fee is attributed to the first event only.
                paymentNetworkFeeSompi = if (index == 0) intent.networkFeeSompi else null,
                expectedAmountSompi = intent.expectedAmountSompi,
                economicGroupId = intent.economicGroupId,
                settlement = settlement,
                relationship = intent.relationship,
                relatedEventId = intent.relatedEventId,
                counterpartyLabel = intent.counterpartyLabel,
                counterpartyAddress = intent.counterpartyAddress,
                sourceAddress = intent.sourceAddress,
                memo = intent.memo,
                status = PaymentLedgerStatus.Pending,
                replacedByTxId = null,
                revision = 0,
                occurredAtMillis = intent.occurredAtMillis,
                createdAtMillis = intent.createdAtMillis,
                updatedAtMillis = intent.createdAtMillis
            ).let { event ->
                event.copy(eventId = PaymentLedgerCanonical.eventId(event))
            }.also {
                // The event id is derived from the filled-in event and then copied in. If any
                // event fails isValid, the whole intent fails, so no partial list is returned.
                if (!it.isValid()) paymentLedgerFail(PaymentLedgerFailureCode.InvalidRequest)
            }
        }
        return EventBuildResult(events = events, exclusion = null)
    }

    /**
     * Any broken rule raises InvalidRequest. The checks cover root id, hashes, output set,
     * amounts, text and address fields, timestamps, source, direction and classification.
     */
    private fun validate(intent: PaymentLedgerIntent) {
        val valid = PaymentLedgerCanonical.isRootId(intent.walletRootId) &&
            PaymentLedgerCanonical.isHash(intent.evidenceSha256) &&
            PaymentLedgerCanonical.isHash(intent.economicGroupId) &&
            intent.outputs.size in 1..256 &&
            intent.outputs.map { it.outputIndex }.toSet().size ==
            intent.outputs.size &&
            intent.outputs.all {
                // The intent needs 1 to 256 outputs with distinct indexes in 0..1_000_000 and
                // positive amounts. Fee and expected amount, when present, must be positive, and
                // createdAtMillis must not precede a positive occurredAtMillis.
                it.outputIndex in 0..1_000_000 &&
                    it.amountSompi > 0L
            } &&
            (intent.networkFeeSompi == null || intent.networkFeeSompi > 0L) &&
            (
                intent.expectedAmountSompi == null ||
                    intent.expectedAmountSompi > 0L
                ) &&
            (
                intent.paymentRequestId == null ||
                    PaymentLedgerCanonical.isPaymentRequestId(
                        intent.paymentRequestId
                    )
                ) &&
            PaymentLedgerCanonical.relationshipIsValid(
                resolvedClassification(intent),
                intent.relationship,
                intent.relatedEventId
            ) &&
            PaymentLedgerCanonical.isOptionalText(
                intent.counterpartyLabel,
                128
            ) &&
            PaymentLedgerCanonical.isOptionalAddress(
                intent.counterpartyAddress,
                intent.network
            ) &&
            PaymentLedgerCanonical.isOptionalAddress(
                intent.sourceAddress,
                intent.network
            ) &&
            PaymentLedgerCanonical.isOptionalText(
                intent.memo,
                1024
            ) &&
            intent.occurredAtMillis > 0L &&
            intent.createdAtMillis >= intent.occurredAtMillis
        if (!valid) paymentLedgerFail(PaymentLedgerFailureCode.InvalidRequest)
        if (!PaymentLedgerCanonical.sourceIsValid(
                intentClass = intent.intentClass,
                origin = intent.origin,
                confidence = intent.metadataConfidence,
                evidenceKind = intent.evidenceKind
            )
        ) {
            paymentLedgerFail(PaymentLedgerFailureCode.InvalidRequest)
        }
        // Incoming intents may not carry a network fee.
        if (intent.direction == PaymentLedgerDirection.Incoming &&
            intent.networkFeeSompi != null
        ) paymentLedgerFail(
            PaymentLedgerFailureCode.InvalidRequest
        )
        // A PaymentRequest origin requires a paymentRequestId.
        if (intent.origin == PaymentLedgerOrigin.PaymentRequest &&
            intent.paymentRequestId == null
        ) paymentLedgerFail(PaymentLedgerFailureCode.InvalidRequest)
        if (!PaymentLedgerCanonical.classificationIsValid(
                intentClass = intent.intentClass,
                direction = intent.direction,
                classification = resolvedClassification(intent)
            )
        ) {
            paymentLedgerFail(PaymentLedgerFailureCode.InvalidRequest)
        }
    }

    /**
     * Internal always maps to Transfer and Unclassified to Unknown, while other classes keep the
     * caller's classification. Validation and event building both use this, so they see the same
     * value.
     */
    private fun resolvedClassification(
        intent: PaymentLedgerIntent
    ): PaymentLedgerClassification =
        when (intent.intentClass) {
            PaymentLedgerIntentClass.Internal ->
                PaymentLedgerClassification.Transfer

            PaymentLedgerIntentClass.Unclassified ->
                PaymentLedgerClassification.Unknown

            else ->
                intent.classification
        }

    /**
     * Settlement examples: expected null gives NotApplicable, total 1000 against expected 1000
     * gives Settled, and 1200 against 1000 gives Overpaid.
     */
    private fun settlement(
        total: Long,
        expected: Long?
    ): PaymentLedgerSettlement =
        when {
            expected == null -> PaymentLedgerSettlement.NotApplicable
            total < expected -> PaymentLedgerSettlement.Partial
            total > expected -> PaymentLedgerSettlement.Overpaid
            else -> PaymentLedgerSettlement.Settled
        }

    /**
     * Holds either the built events or the reason none were built.
     */
    private data class EventBuildResult(
        val events: List<PaymentLedgerEvent>?,
        val exclusion: PaymentLedgerExclusionReason?
    )
}
