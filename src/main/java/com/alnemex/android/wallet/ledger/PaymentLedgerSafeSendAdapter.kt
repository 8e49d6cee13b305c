/*
 * Turns a recorded safe send into a ledger intent and classifies it. The record holds a recipient
 * admission plus a confirmed intent and authorization. classify first checks that both the payment
 * ledger and safe send are enabled for the admission's network. It then builds the intent with
 * makeIntent and passes it to PaymentLedgerClassifier, turning every exception into a Failure
 * result instead of throwing. makeIntent cross-checks the admission, intent and authorization
 * against each other and recomputes the admission hashes. It also derives a deterministic economic
 * group id, so sends for the same payment request share one group.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import com.alnemex.android.wallet.send.WalletSafeSendAvailability
import com.alnemex.android.wallet.send.WalletSafeSendRecipientAdmission
import com.alnemex.android.wallet.send.WalletSafeSendSourceKind
import java.util.UUID

object PaymentLedgerSafeSendAdapter {
    fun classify(
        configuration: WalletV2FeatureConfiguration,
        record: PaymentLedgerSafeSendRecord,
    ): PaymentLedgerClassificationResult {
        // Both gates must be on, and either one off returns Disabled before any validation runs.
        // An invalid record on a disabled network is therefore reported as Disabled, not as a
        // failure.
        if (
            !PaymentLedgerAvailability.isEnabled(configuration, record.admission.network.toKaspaNetwork()) ||
            !WalletSafeSendAvailability.isEnabled(configuration, record.admission.network)
        ) {
            return PaymentLedgerClassificationResult.Disabled
        }
        return try {
            PaymentLedgerClassifier.classify(configuration, makeIntent(record))
        } catch (error: PaymentLedgerException) {
            PaymentLedgerClassificationResult.Failure(error.code)
        } catch (error: Exception) {
            PaymentLedgerClassificationResult.Failure(PaymentLedgerFailureCode.InvalidRequest)
        }
    }

    fun makeIntent(record: PaymentLedgerSafeSendRecord): PaymentLedgerIntent {
        val admission = record.admission
        val confirmation = record.confirmation
        val safeSendIntent = confirmation.intent
        val authorization = confirmation.authorization
        val network = admission.network.toKaspaNetwork()
        // The authorization id must already be in canonical UUID form.
        val validAuthorizationId = runCatching {
            UUID.fromString(authorization.authorizationId).toString()
        }.getOrNull()
        // Timestamps must be ordered: 0 < admittedAt ≤ intent createdAt ≤ authorizedAt ≤
        // recordedAt, and authorizedAt < authorization expiresAt ≤ intent expiresAt. For example,
        // with created 1000, authorized 1500 and authorization expiry 2000, the intent must expire
        // at 2000 or later. The record must also be stamped at 1500 or later. Fields that the
        // admission and the intent both carry must match exactly.
        if (!PaymentLedgerCanonical.isRootId(record.walletRootId) ||
            record.recordedAtMillis < authorization.authorizedAtMillis ||
            record.outputIndex !in 0..1_000_000 ||
            admission.network != safeSendIntent.network ||
            admission.amountSompi != safeSendIntent.recipientAmountSompi ||
            admission.admittedAtMillis <= 0L ||
            admission.admittedAtMillis > safeSendIntent.createdAtMillis ||
            admission.addressFingerprintSha256 != safeSendIntent.recipientAddressFingerprintSha256 ||
            admission.scriptFingerprintSha256 != safeSendIntent.recipientScriptFingerprintSha256 ||
            admission.recipientCommitmentSha256 != safeSendIntent.recipientCommitmentSha256 ||
            !PaymentLedgerCanonical.isOptionalAddress(admission.recipientAddress, network) ||
            authorization.intentSha256 != safeSendIntent.intentSha256 ||
            validAuthorizationId != authorization.authorizationId ||
            authorization.authorizedAtMillis < safeSendIntent.createdAtMillis ||
            authorization.expiresAtMillis <= authorization.authorizedAtMillis ||
            authorization.expiresAtMillis > safeSendIntent.expiresAtMillis ||
            !admission.validatesCanonicalAdmission()
        ) {
            throw PaymentLedgerException(PaymentLedgerFailureCode.InvalidRequest)
        }
        try {
            // The intent is validated against the authorization time, not a fresh clock reading.
            // Any exception it throws is rethrown as InvalidRequest.
            safeSendIntent.validate(authorization.authorizedAtMillis)
        } catch (error: Exception) {
            throw PaymentLedgerException(PaymentLedgerFailureCode.InvalidRequest)
        }
        // occurredAt is the authorization time and createdAt is the recording time. The single
        // External output and the fee come from the intent, and the expected amount comes from the
        // admission; the checks above force the two amounts to be equal.
        return PaymentLedgerIntent(
            walletRootId = record.walletRootId,
            network = network,
            intentClass = PaymentLedgerIntentClass.Economic,
            origin = PaymentLedgerOrigin.SafeSend,
            metadataConfidence = PaymentLedgerMetadataConfidence.AuthoritativeLocal,
            evidenceKind = PaymentLedgerEvidenceKind.SafeSendIntent,
            evidenceSha256 = safeSendIntent.intentSha256,
            direction = PaymentLedgerDirection.Outgoing,
            classification = record.classification,
            outputs = listOf(
                PaymentLedgerIntentOutput(
                    outputIndex = record.outputIndex,
                    amountSompi = safeSendIntent.recipientAmountSompi,
                    ownership = PaymentLedgerOutputOwnership.External,
                ),
            ),
            networkFeeSompi = safeSendIntent.feeSompi,
            expectedAmountSompi = admission.amountSompi,
            economicGroupId = economicGroupId(
                walletRootId = record.walletRootId,
                admission = admission,
                safeSendIntentSha256 = safeSendIntent.intentSha256,
            ),
            paymentRequestId = admission.paymentRequestId,
            relationship = record.relationship,
            relatedEventId = record.relatedEventId,
            counterpartyAddress = admission.recipientAddress,
            sourceAddress = record.sourceAddress,
            counterpartyLabel = record.counterpartyLabel,
            memo = record.memo,
            occurredAtMillis = authorization.authorizedAtMillis,
            createdAtMillis = record.recordedAtMillis,
        )
    }

    // Recomputes the admission fingerprints and commitment and checks them against the stored values.
    private fun WalletSafeSendRecipientAdmission.validatesCanonicalAdmission(): Boolean {
        // A direct-address admission must carry no payment-request fields. A signed-request
        // admission must carry all four, with a well-formed id and hash and an expiry strictly
        // after admission.
        when (sourceKind) {
            WalletSafeSendSourceKind.DirectAddress ->
                if (
                    paymentRequestId != null ||
                    paymentRequestIdentityAddress != null ||
                    paymentRequestCanonicalHash != null ||
                    paymentRequestExpiresAtMillis != null
                ) {
                    return false
                }
            WalletSafeSendSourceKind.SignedPaymentRequest ->
                if (
                    paymentRequestId == null ||
                    !PaymentLedgerCanonical.isPaymentRequestId(paymentRequestId) ||
                    paymentRequestIdentityAddress == null ||
                    paymentRequestCanonicalHash == null ||
                    !PaymentLedgerCanonical.isHash(paymentRequestCanonicalHash) ||
                    paymentRequestExpiresAtMillis == null ||
                    paymentRequestExpiresAtMillis <= admittedAtMillis
                ) {
                    return false
                }
        }
        // Each hash is SHA-256 hex over newline-joined fields led by a versioned tag. Changing any
        // field, the field order or the tag changes the result.
        val expectedAddress = Hashing.sha256Hex(
            listOf("ALNEMEX_SAFE_SEND_ADDRESS_V1", network.wireName, recipientAddress).joinToString("\n"),
        )
        val expectedScript = Hashing.sha256Hex(
            listOf(
                "ALNEMEX_SAFE_SEND_SCRIPT_V1",
                network.wireName,
                recipientScriptPublicKeyHex,
            ).joinToString("\n"),
        )
        // An absent optional field is written as "-", so the commitment also records which fields
        // are present. A direct-address admission, for example, hashes a dash for each of its four
        // absent request fields.
        val expectedCommitment = Hashing.sha256Hex(
            listOf(
                "ALNEMEX_SAFE_SEND_RECIPIENT_V1",
                network.wireName,
                sourceKind.wireValue,
                recipientAddress,
                recipientScriptPublicKeyHex,
                recipientScriptPublicKeyHash,
                amountSompi.toString(),
                paymentRequestCanonicalHash ?: "-",
                paymentRequestId ?: "-",
                paymentRequestIdentityAddress ?: "-",
                allowlistEntryId ?: "-",
                paymentRequestExpiresAtMillis?.toString() ?: "-",
            ).joinToString("\n"),
        )
        // All three hashes must match. A mismatch only returns false here, and makeIntent turns it
        // into InvalidRequest.
        return addressFingerprintSha256 == expectedAddress &&
            scriptFingerprintSha256 == expectedScript &&
            recipientCommitmentSha256 == expectedCommitment
    }

    /**
     * Sends citing the same payment request id and canonical hash, within one wallet root and
     * network, get the same id, so repeat payments of a request group together. Otherwise the
     * group is keyed by that one safe-send intent's hash.
     */
    fun economicGroupId(
        walletRootId: String,
        admission: WalletSafeSendRecipientAdmission,
        safeSendIntentSha256: String,
    ): String {
        // Both the id and the hash must be present. If only one is set, the safe-send branch is
        // used.
        val source = if (
            admission.paymentRequestId != null &&
            admission.paymentRequestCanonicalHash != null
        ) {
            listOf("payment_request", admission.paymentRequestId, admission.paymentRequestCanonicalHash)
        } else {
            listOf("safe_send", safeSendIntentSha256)
        }
        return Hashing.sha256Hex(
            listOf(
                "ALNEMEX_PAYMENT_LEDGER_GROUP_V1",
                walletRootId,
                admission.network.wireName,
            ).plus(source).joinToString("\n"),
        )
    }

    /**
     * This when has no else branch, so a new CoreNetwork value will not compile until it is mapped
     * here.
     */
    private fun CoreNetwork.toKaspaNetwork(): KaspaNetwork =
        when (this) {
            CoreNetwork.Mainnet -> KaspaNetwork.Mainnet
            CoreNetwork.Testnet -> KaspaNetwork.Testnet
        }
}
