/*
 * Turns a paid payment-request replay record into a payment ledger intent and passes it to the
 * ledger classifier. classify first checks that the ledger is available for the record's network,
 * then calls makeIntent. makeIntent validates the fields and throws PaymentLedgerException with
 * InvalidRequest if any check fails, and classify maps that exception to a Failure result.
 * pendingTransactionBinding runs makeIntent as a validation gate before it returns a pending chain
 * binding. Two SHA-256 digests, one that groups the request and one over its evidence fields, are
 * built from newline-joined lines that start with a version tag.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.PaymentRequestDirection
import com.alnemex.android.wallet.PaymentRequestReplayRecord
import com.alnemex.android.wallet.PaymentRequestReplayState
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

object PaymentLedgerPaymentRequestAdapter {
    fun classify(
        configuration: WalletV2FeatureConfiguration,
        record: PaymentLedgerPaymentRequestRecord
    ): PaymentLedgerClassificationResult {
        // The network is checked before any validation, so a record on a disabled network yields
        // Disabled even when its fields are invalid.
        val network = record.replay.network.toKaspaNetwork()
        if (!PaymentLedgerAvailability.isEnabled(configuration, network)) {
            return PaymentLedgerClassificationResult.Disabled
        }
        return try {
            PaymentLedgerClassifier.classify(configuration, makeIntent(record))
        } catch (exception: PaymentLedgerException) {
            PaymentLedgerClassificationResult.Failure(exception.code)
        } catch (_: Exception) {
            PaymentLedgerClassificationResult.Failure(PaymentLedgerFailureCode.InvalidRequest)
        }
    }

    /**
     * Produces an Economic intent with exactly one output; the expected amount equals that
     * output's amount, occurredAt is the paid time and createdAt is the record time.
     */
    fun makeIntent(record: PaymentLedgerPaymentRequestRecord): PaymentLedgerIntent {
        val replay = record.replay
        val amount = replay.amountSompi
        val paidTxId = replay.paidTxId
        val paidAt = replay.paidAtMillis
        // This network is used below to check both optional addresses.
        val network = replay.network.toKaspaNetwork()
        // The nonce must be exactly 32 lowercase hex characters.
        val invalid = replay.state != PaymentRequestReplayState.Paid ||
            amount == null || amount <= 0 || paidTxId == null || paidAt == null ||
            !PaymentLedgerCanonical.isRootId(replay.walletRootId) ||
            !PaymentLedgerCanonical.isPaymentRequestId(replay.requestId) ||
            !PaymentLedgerCanonical.isHash(replay.canonicalSignedJsonHash) ||
            !PaymentLedgerCanonical.isHash(paidTxId) ||
            !PaymentLedgerCanonical.isOptionalAddress(replay.identityAddress, network) ||
            !PaymentLedgerCanonical.isOptionalAddress(replay.recipientAddress, network) ||
            record.outputIndex !in 0..1_000_000 ||
            replay.admittedAtMillis <= 0L ||
            replay.expiresAtMillis < replay.admittedAtMillis ||
            replay.updatedAtMillis < replay.admittedAtMillis ||
            paidAt !in replay.admittedAtMillis..replay.expiresAtMillis ||
            replay.updatedAtMillis < paidAt ||
            record.recordedAtMillis < paidAt ||
            replay.nonce.length != 32 ||
            !replay.nonce.all { it in '0'..'9' || it in 'a'..'f' } ||
            (replay.direction != PaymentRequestDirection.Inbound && record.networkFeeSompi != null)
        // The record must be Paid with a positive amount, a paid transaction id and a paid time,
        // and its output index must lie in 0..1_000_000. Timestamps must be ordered: admitted is
        // positive, admitted ≤ paid ≤ expires, and paid ≤ both updated and recorded. A network fee
        // is accepted only for inbound requests. For example, admitted 1000, expires 5000 and paid
        // 6000 fails because 6000 lies outside 1000..5000.
        if (invalid) throw PaymentLedgerException(PaymentLedgerFailureCode.InvalidRequest)

        // An inbound payment request is one this wallet pays, so it is recorded as outgoing.
        val outgoing = replay.direction == PaymentRequestDirection.Inbound
        // For an outgoing intent the output is External and the counterparty is the request's
        // recipient address. For an incoming intent the output is WalletOwned and the counterparty
        // is the record's source address.
        return PaymentLedgerIntent(
            walletRootId = replay.walletRootId,
            network = network,
            intentClass = PaymentLedgerIntentClass.Economic,
            origin = PaymentLedgerOrigin.PaymentRequest,
            metadataConfidence = PaymentLedgerMetadataConfidence.AuthoritativeLocal,
            evidenceKind = PaymentLedgerEvidenceKind.SignedPaymentRequest,
            evidenceSha256 = evidenceSha256(replay),
            direction = if (outgoing) PaymentLedgerDirection.Outgoing else PaymentLedgerDirection.Incoming,
            classification = record.classification,
            outputs = listOf(
                PaymentLedgerIntentOutput(
                    outputIndex = record.outputIndex,
                    amountSompi = amount,
                    ownership = if (outgoing) PaymentLedgerOutputOwnership.External else PaymentLedgerOutputOwnership.WalletOwned
                )
            ),
            networkFeeSompi = record.networkFeeSompi,
            expectedAmountSompi = amount,
            economicGroupId = economicGroupId(replay),
            paymentRequestId = replay.requestId,
            relationship = record.relationship,
            relatedEventId = record.relatedEventId,
            counterpartyLabel = record.counterpartyLabel,
            counterpartyAddress = if (outgoing) replay.recipientAddress else record.sourceAddress,
            sourceAddress = record.sourceAddress,
            memo = record.memo,
            occurredAtMillis = paidAt,
            createdAtMillis = record.recordedAtMillis
        )
    }

    /**
     * Validates the record and returns a pending binding for its paid transaction.
     */
    fun pendingTransactionBinding(record: PaymentLedgerPaymentRequestRecord): PaymentLedgerChainUpdate {
        // The intent is discarded; this call only validates, and its InvalidRequest exception
        // propagates to the caller. The checks below repeat the paid-state conditions so that
        // paidTxId and paidAt are non-null locals here.
        makeIntent(record)
        val replay = record.replay
        val paidTxId = replay.paidTxId
        val paidAt = replay.paidAtMillis
        if (replay.state != PaymentRequestReplayState.Paid || paidTxId == null || paidAt == null ||
            !PaymentLedgerCanonical.isHash(paidTxId) || paidAt <= 0L
        ) {
            throw PaymentLedgerException(PaymentLedgerFailureCode.InvalidRequest)
        }
        return PaymentLedgerChainUpdate.BindPending(paidTxId, paidAt)
    }

    /**
     * Only wallet root, network wire name, request id and signed JSON hash feed this digest, so a
     * request keeps the same group id whatever its state, amount or times.
     */
    fun economicGroupId(replay: PaymentRequestReplayRecord): String = Hashing.sha256Hex(
        listOf(
            "ALNEMEX_PAYMENT_LEDGER_PAYMENT_REQUEST_GROUP_V1",
            replay.walletRootId,
            replay.network.wireName,
            replay.requestId,
            replay.canonicalSignedJsonHash
        ).joinToString("\n")
    )

    /**
     * Expiry and admission times are non-null longs and are written directly, while every nullable
     * or string value goes through field with a length prefix.
     */
    fun evidenceSha256(replay: PaymentRequestReplayRecord): String = Hashing.sha256Hex(
        listOf(
            "ALNEMEX_PAYMENT_LEDGER_PAYMENT_REQUEST_EVIDENCE_V1",
            field("wallet_root_id", replay.walletRootId),
            field("direction", replay.direction.wireValue),
            field("identity_address", replay.identityAddress),
            field("request_id", replay.requestId),
            field("nonce", replay.nonce),
            field("canonical_signed_json_hash", replay.canonicalSignedJsonHash),
            field("network", replay.network.wireName),
            field("recipient_address", replay.recipientAddress),
            field("amount_sompi", replay.amountSompi?.toString()),
            "expires_at_millis=${replay.expiresAtMillis}",
            "admitted_at_millis=${replay.admittedAtMillis}",
            field("paid_tx_id", replay.paidTxId),
            field("paid_at_millis", replay.paidAtMillis?.toString())
        ).joinToString("\n")
    )

    /**
     * Prefixing the UTF-8 byte length keeps a value that contains a newline or '=' from being read
     * as a neighbouring line. For example, field("nonce", "ab") gives "nonce=2:ab", and "é" counts
     * as 2 bytes. A null value becomes length -1 with nothing after the colon.
     */
    private fun field(name: String, value: String?): String = if (value == null) {
        "$name=-1:"
    } else {
        val bytes = value.toByteArray(Charsets.UTF_8)
        "$name=${bytes.size}:$value"
    }

    /**
     * Exhaustive when that maps each CoreNetwork case to the KaspaNetwork value of the same name.
     */
    private fun CoreNetwork.toKaspaNetwork(): KaspaNetwork = when (this) {
        CoreNetwork.Mainnet -> KaspaNetwork.Mainnet
        CoreNetwork.Testnet -> KaspaNetwork.Testnet
    }
}
