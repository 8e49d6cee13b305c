/*
 * Turns an admitted recipient and a prepared private-send transaction into a hashed confirmation
 * intent plus a display summary, or into a failure result. prepare checks the feature gate for the
 * admission's network, then prepareEnabled validates its arguments, calls validateAdmission to
 * re-derive the recipient fingerprints and commitment, and cross-checks the plan against the
 * unsigned transaction and its attested bytes. Each check reports through safeSendFail. prepare
 * maps a WalletSafeSendException to Failure with that exception's code and any other exception to
 * PreparedTransactionMismatch. The intent hash covers the intent's own canonical preimage, so it
 * is filled in after every other field.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.NativePaymentRequestV2Crypto
import com.alnemex.android.wallet.PaymentRequestV2Crypto
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import com.alnemex.android.wallet.balance.WalletBalanceSpendClass
import java.util.Locale

object WalletSafeSendIntentBuilder {
    /**
     * The default lifetime of 60_000 ms is also the largest one prepareEnabled accepts, so callers
     * can shorten the confirmation window but never lengthen it.
     */
    fun prepare(
        configuration: WalletV2FeatureConfiguration,
        admission: WalletSafeSendRecipientAdmission,
        preparedTransaction: WalletPrivateSendPreparedTransaction,
        nowMillis: Long,
        lifetimeMillis: Long = 60_000L,
        crypto: PaymentRequestV2Crypto = NativePaymentRequestV2Crypto,
    ): WalletSafeSendPreparationResult {
        // The gate runs before any validation, so with the feature off the result is Disabled even
        // for malformed input.
        if (!WalletSafeSendAvailability.isEnabled(configuration, admission.network)) {
            return WalletSafeSendPreparationResult.Disabled
        }
        return try {
            WalletSafeSendPreparationResult.Prepared(
                prepareEnabled(admission, preparedTransaction, nowMillis, lifetimeMillis, crypto),
            )
        } catch (error: WalletSafeSendException) {
            WalletSafeSendPreparationResult.Failure(error.code)
        } catch (_: Exception) {
            WalletSafeSendPreparationResult.Failure(
                WalletSafeSendFailureCode.PreparedTransactionMismatch,
            )
        }
    }

    private fun prepareEnabled(
        admission: WalletSafeSendRecipientAdmission,
        preparedTransaction: WalletPrivateSendPreparedTransaction,
        nowMillis: Long,
        lifetimeMillis: Long,
        crypto: PaymentRequestV2Crypto,
    ): WalletSafeSendPreparedConfirmation {
        // Zero or negative times and lifetimes outside 1..60000 ms are InvalidInput.
        if (nowMillis <= 0L || lifetimeMillis !in 1L..60_000L) {
            safeSendFail(WalletSafeSendFailureCode.InvalidInput)
        }
        // The admission is checked before the plan, so a bad recipient reports AdmissionMismatch
        // even when the plan also disagrees.
        validateAdmission(admission, nowMillis, crypto)
        val plan = preparedTransaction.boundPlan.plan
        val privateRequest = plan.request
        // Every clause must hold. The plan must be a Payment, not a Sweep, to exactly the admitted
        // address and script, with script version 0 and no payload. The amount must match in both
        // request and plan. There must be 1 to 4096 inputs, all Normal. The effective fee must be
        // positive and at least the positive minimum fee.
        val coherent = privateRequest.network == admission.network &&
            privateRequest.intent == WalletPrivateSendIntent.Payment &&
            plan.sourceKind != WalletPrivateSendSourceKind.Sweep &&
            privateRequest.recipientAddress == admission.recipientAddress &&
            privateRequest.recipientScriptPublicKeyHex == admission.recipientScriptPublicKeyHex &&
            privateRequest.recipientScriptVersion == 0 &&
            privateRequest.payloadHex.isEmpty() &&
            privateRequest.amountSompi == admission.amountSompi &&
            plan.recipientAmountSompi == admission.amountSompi &&
            plan.inputs.size in 1..4096 &&
            plan.inputs.all { it.spendClass == WalletBalanceSpendClass.Normal } &&
            plan.request.requestId.isSafeSendPrintableAscii(128) &&
            plan.fingerprint.isSafeSendLowerHex(32) &&
            plan.massAndFee.effectiveFeeSompi > 0L &&
            plan.massAndFee.minimumFeeSompi > 0L &&
            plan.massAndFee.effectiveFeeSompi >= plan.massAndFee.minimumFeeSompi
        if (!coherent) {
            safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
        }

        // A plan with no change output counts as zero change.
        val changeAmount = plan.change?.amountSompi ?: 0L
        // Example: recipient 1000000 plus fee 2000 gives debit 1002000, and with change 97998 the
        // total 1100000 must equal totalInputSompi. An addExact overflow becomes null and then a
        // mismatch, not a wrapped sum.
        val debit = runCatching { Math.addExact(plan.recipientAmountSompi, plan.massAndFee.effectiveFeeSompi) }.getOrNull()
        val totalDebit = debit?.let { runCatching { Math.addExact(it, changeAmount) }.getOrNull() }
        if (debit == null || totalDebit == null || totalDebit != plan.totalInputSompi) {
            safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
        }

        val unsigned = preparedTransaction.unsignedTransaction
        // A companion amount that safeLongOrNull cannot convert yields null, which fails its
        // equality with the plan's value.
        val companionCoherent = unsigned.totalInputSompi.safeLongOrNull() == plan.totalInputSompi &&
            unsigned.feeSompi.safeLongOrNull() == plan.massAndFee.effectiveFeeSompi &&
            unsigned.changeAmountSompi.safeLongOrNull() == changeAmount &&
            unsigned.transactionIdHex.isSafeSendLowerHex(32)
        if (!companionCoherent) {
            safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
        }
        // The two byte arrays returned here are hashed into unsignedTransactionSha256 and
        // unsignedTransactionModelSha256 below.
        val verifiedBytes = WalletSafeSendUnsignedAttestor.attest(unsigned, plan)
        // Example: now 1000000 with lifetime 60000 gives expiry 1060000. An overflowing sum is
        // InvalidInput.
        val expiry = runCatching { Math.addExact(nowMillis, lifetimeMillis) }.getOrNull()
            ?: safeSendFail(WalletSafeSendFailureCode.InvalidInput)
        // A payment request's own expiry caps the window. Direct addresses have none, so
        // Long.MAX_VALUE leaves the lifetime-based expiry in place.
        val effectiveExpiry = minOf(expiry, admission.paymentRequestExpiresAtMillis ?: Long.MAX_VALUE)
        if (effectiveExpiry <= nowMillis) {
            safeSendFail(WalletSafeSendFailureCode.ConfirmationExpired)
        }

        // Built with an empty hash first, because the hash is derived from this object's canonical
        // preimage.
        val unsigned0 = WalletSafeSendIntent(
            network = admission.network,
            requestId = plan.request.requestId,
            recipientAddressFingerprintSha256 =
                admission.addressFingerprintSha256,
            recipientScriptFingerprintSha256 =
                admission.scriptFingerprintSha256,
            recipientCommitmentSha256 = admission.recipientCommitmentSha256,
            privateSendPlanFingerprintSha256 = plan.fingerprint,
            unsignedTransactionIdHex = unsigned.transactionIdHex,
            unsignedTransactionSha256 = verifiedBytes.transactionBytes.safeSendSha256Hex(),
            unsignedTransactionModelSha256 = verifiedBytes.transactionModelBytes.safeSendSha256Hex(),
            recipientAmountSompi = plan.recipientAmountSompi,
            feeSompi = plan.massAndFee.effectiveFeeSompi,
            totalDebitSompi = debit,
            changeAmountSompi = changeAmount,
            totalInputSompi = plan.totalInputSompi,
            inputCount = plan.inputs.size,
            privacyEffect = plan.privacyEffect.persistedValue,
            createdAtMillis = nowMillis,
            expiresAtMillis = effectiveExpiry,
            intentSha256 = "",
        )
        val intent = unsigned0.copy(
            intentSha256 = unsigned0.canonicalPreimage().safeSendSha256Hex(),
        )
        // The completed intent is checked again against the same nowMillis before it is returned.
        intent.validate(nowMillis)
        // Every displayed value is copied from the hashed intent rather than from the plan.
        // linksPreviouslySeparatedFunds is true only when the stored privacy effect equals
        // PubliclyLinked's persisted value.
        return WalletSafeSendPreparedConfirmation(
            intent = intent,
            presentation = WalletSafeSendConfirmationPresentation(
                recipientAddressFingerprintSha256 =
                    intent.recipientAddressFingerprintSha256,
                recipientScriptFingerprintSha256 =
                    intent.recipientScriptFingerprintSha256,
                recipientCommitmentSha256 = intent.recipientCommitmentSha256,
                transactionFingerprintSha256 = intent.unsignedTransactionSha256,
                recipientAmountSompi = intent.recipientAmountSompi,
                feeSompi = intent.feeSompi,
                totalDebitSompi = intent.totalDebitSompi,
                inputCount = intent.inputCount,
                linksPreviouslySeparatedFunds =
                    intent.privacyEffect ==
                        WalletPrivateSendPrivacyEffect.PubliclyLinked.persistedValue,
                expiresAtMillis = intent.expiresAtMillis,
            ),
        )
    }

    /**
     * Throws AdmissionMismatch unless the admission is consistent with itself. This covers field
     * formats, a script-hash cross-check through crypto, rules per source kind, and fingerprints
     * and a commitment recomputed to equal the stored ones.
     */
    private fun validateAdmission(
        admission: WalletSafeSendRecipientAdmission,
        nowMillis: Long,
        crypto: PaymentRequestV2Crypto,
    ) {
        // A null decode fails the address type check below, so an undecodable address becomes an
        // AdmissionMismatch.
        val address = KaspaAddress.decode(admission.recipientAddress)
        // Mainnet requires the kaspa prefix, and every other network requires kaspatest, for both
        // the recipient and the requester.
        val prefix = if (admission.network == CoreNetwork.Mainnet) "kaspa" else "kaspatest"
        // The script must be a pay-to-pubkey script: 32-byte push of the address payload, then OP_CHECKSIG.
        val base = admission.admittedAtMillis > 0L &&
            admission.admittedAtMillis <= nowMillis &&
            admission.amountSompi > 0L &&
            admission.recipientScriptPublicKeyHash.isSafeSendLowerHex(32) &&
            admission.addressFingerprintSha256.isSafeSendLowerHex(32) &&
            admission.scriptFingerprintSha256.isSafeSendLowerHex(32) &&
            admission.recipientCommitmentSha256.isSafeSendLowerHex(32) &&
            address?.type == KaspaAddressType.PubKey &&
            address.hrp == prefix &&
            admission.recipientScriptPublicKeyHex == "20${address.payload.toSafeSendHex()}ac"
        if (!base) {
            safeSendFail(WalletSafeSendFailureCode.AdmissionMismatch)
        }
        // An exception from crypto becomes null, which never equals the stored hash. The derived
        // value is lowercased because the stored hash was already required to be lowercase hex.
        val derivedHash = runCatching {
            crypto.scriptPublicKeyHashHex(admission.recipientAddress)
                .lowercase(Locale.US)
        }.getOrNull()
        if (derivedHash != admission.recipientScriptPublicKeyHash) {
            safeSendFail(WalletSafeSendFailureCode.AdmissionMismatch)
        }

        when (admission.sourceKind) {
            WalletSafeSendSourceKind.DirectAddress -> {
                // Direct entries may come only from manual entry, the clipboard or an address QR
                // code, and all four payment-request fields must be null.
                val validDirect = admission.transport in setOf(
                    WalletSafeSendTransport.ManualEntry,
                    WalletSafeSendTransport.Clipboard,
                    WalletSafeSendTransport.AddressQrCode,
                ) && admission.paymentRequestId == null &&
                    admission.paymentRequestIdentityAddress == null &&
                    admission.paymentRequestCanonicalHash == null &&
                    admission.paymentRequestExpiresAtMillis == null
                if (!validDirect) safeSendFail(WalletSafeSendFailureCode.AdmissionMismatch)
            }
            WalletSafeSendSourceKind.SignedPaymentRequest -> {
                // Signed requests must arrive by chat or a payment-request QR code. They need a
                // printable id of at most 128 characters, a lowercase pubkey requester address
                // with the same prefix, a lowercase hex canonical hash, and an expiry later than
                // now.
                val requester = admission.paymentRequestIdentityAddress
                    ?.let(KaspaAddress::decode)
                val validSigned = admission.transport in setOf(
                    WalletSafeSendTransport.ChatPaymentRequest,
                    WalletSafeSendTransport.PaymentRequestQrCode,
                ) &&
                    admission.paymentRequestId?.isSafeSendPrintableAscii(128) == true &&
                    requester?.type == KaspaAddressType.PubKey &&
                    requester?.hrp == prefix &&
                    admission.paymentRequestIdentityAddress ==
                    admission.paymentRequestIdentityAddress?.lowercase(Locale.US) &&
                    admission.paymentRequestCanonicalHash?.isSafeSendLowerHex(32) == true &&
                    admission.paymentRequestExpiresAtMillis?.let { it > nowMillis } == true
                if (!validSigned) safeSendFail(WalletSafeSendFailureCode.AdmissionMismatch)
            }
        }
        // The allowlist id is optional, but when present it must be a canonical UUID.
        admission.allowlistEntryId?.let { if (!it.isSafeSendCanonicalUuid()) {
            safeSendFail(WalletSafeSendFailureCode.AdmissionMismatch)
        } }

        // Each fingerprint hashes a tagged, newline-joined string that includes the network's wire
        // name, so the same address or script yields a different fingerprint on another network.
        val derivedAddressFingerprint = "ALNEMEX_SAFE_SEND_ADDRESS_V1\n${admission.network.wireName}\n${admission.recipientAddress}"
            .safeSendSha256Hex()
        val derivedScriptFingerprint =
            "ALNEMEX_SAFE_SEND_SCRIPT_V1\n${admission.network.wireName}\n${admission.recipientScriptPublicKeyHex}"
                .safeSendSha256Hex()
        // Absent optional fields are written as this marker, so each value keeps its slot in the
        // commitment preimage and the line count stays fixed.
        val recipientField = "-"
        // The commitment ties the recipient to the source kind, amount, request data and allowlist
        // entry, so changing any of them after admission changes the hash.
        val derivedCommitment = listOf(
            "ALNEMEX_SAFE_SEND_RECIPIENT_V1",
            admission.network.wireName,
            admission.sourceKind.wireValue,
            admission.recipientAddress,
            admission.recipientScriptPublicKeyHex,
            admission.recipientScriptPublicKeyHash,
            admission.amountSompi.toString(),
            admission.paymentRequestCanonicalHash ?: recipientField,
            admission.paymentRequestId ?: recipientField,
            admission.paymentRequestIdentityAddress ?: recipientField,
            admission.allowlistEntryId ?: recipientField,
            admission.paymentRequestExpiresAtMillis?.toString() ?: recipientField,
        ).joinToString("\n").safeSendSha256Hex()
        // All three stored values must equal their recomputed forms. A single differing field
        // rejects the admission.
        if (admission.addressFingerprintSha256 != derivedAddressFingerprint ||
            admission.scriptFingerprintSha256 != derivedScriptFingerprint ||
            admission.recipientCommitmentSha256 != derivedCommitment
        ) {
            safeSendFail(WalletSafeSendFailureCode.AdmissionMismatch)
        }
    }
}
