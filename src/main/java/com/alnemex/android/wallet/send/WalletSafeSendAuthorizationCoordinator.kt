/*
 * Checks a safe send's confirmation before the ledger grants an authorization. validatePrepared
 * checks the intent against the clock, then compares the shown presentation with one rebuilt by
 * presentationOf. authorize first checks that the feature is enabled for the intent's network,
 * then validates the confirmation and asks the ledger. It turns a WalletSafeSendException from
 * either step into a Failure that carries its code.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.wallet.WalletV2FeatureConfiguration

/** Checks a prepared confirmation and turns a device check result into a ledger authorization. */
public object WalletSafeSendAuthorizationCoordinator {
    /** The intent must be valid now and the shown presentation must be the one derived from it. */
    public fun validatePrepared(prepared: WalletSafeSendPreparedConfirmation, nowMillis: Long) {
        prepared.intent.validate(nowMillis)
        // Data class equality compares every field, so a difference in any amount, fingerprint,
        // input count or expiry counts as a mismatch.
        if (prepared.presentation != presentationOf(prepared.intent)) {
            safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
        }
    }

    public fun authorize(
        configuration: WalletV2FeatureConfiguration,
        prepared: WalletSafeSendPreparedConfirmation,
        deviceAuthenticationSucceeded: Boolean,
        operationId: String,
        nowMillis: Long,
        ledger: WalletSafeSendAuthorizationLedger,
    ): WalletSafeSendAuthorizationResult {
        // This check runs before validation, so a disabled network yields Disabled even for an
        // expired or mismatched confirmation.
        if (!WalletSafeSendAvailability.isEnabled(configuration, prepared.intent.network)) {
            return WalletSafeSendAuthorizationResult.Disabled
        }
        return try {
            validatePrepared(prepared, nowMillis)
            // deviceAuthenticationSucceeded is not checked here; it goes to the ledger together
            // with operationId and the time.
            val authorization = ledger.authorize(prepared.intent, operationId, deviceAuthenticationSucceeded, nowMillis)
            WalletSafeSendAuthorizationResult.Authorized(WalletSafeSendAuthorizedConfirmation(prepared.intent, authorization))
        } catch (error: WalletSafeSendException) {
            // Only WalletSafeSendException becomes a Failure; any other exception from validation
            // or the ledger reaches the caller.
            WalletSafeSendAuthorizationResult.Failure(error.code)
        }
    }

    /**
     * transactionFingerprintSha256 is taken from unsignedTransactionSha256.
     * linksPreviouslySeparatedFunds is true only when privacyEffect equals PubliclyLinked's
     * persisted value.
     */
    internal fun presentationOf(intent: WalletSafeSendIntent): WalletSafeSendConfirmationPresentation =
        WalletSafeSendConfirmationPresentation(
            recipientAddressFingerprintSha256 = intent.recipientAddressFingerprintSha256,
            recipientScriptFingerprintSha256 = intent.recipientScriptFingerprintSha256,
            recipientCommitmentSha256 = intent.recipientCommitmentSha256,
            transactionFingerprintSha256 = intent.unsignedTransactionSha256,
            recipientAmountSompi = intent.recipientAmountSompi,
            feeSompi = intent.feeSompi,
            totalDebitSompi = intent.totalDebitSompi,
            inputCount = intent.inputCount,
            linksPreviouslySeparatedFunds =
                intent.privacyEffect == WalletPrivateSendPrivacyEffect.PubliclyLinked.persistedValue,
            expiresAtMillis = intent.expiresAtMillis,
        )
}
