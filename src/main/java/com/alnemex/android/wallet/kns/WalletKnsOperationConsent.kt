/*
 * Records a user's consent to one KNS operation intent and later checks that consent against the
 * intent it is offered with. A Flow moves the user from Preview through Acknowledged and
 * Authenticating to Authorized, and creates the consent record only when device authentication
 * succeeds. Every Flow step first checks the intent's time window, and a call outside that window
 * marks the flow Expired. The record copies the intent's hash, operation, owner, domain or asset,
 * target, identity sequence and expiry, and validate fails with ConsentMismatch if any of them
 * differs.
 */
package com.alnemex.android.wallet.kns

/**
 * The constructor is private, so in this code new instances come only from
 * Flow.finishDeviceAuthentication.
 */
class WalletKnsOperationConsent private constructor(
    val disclosureVersion: Int,
    val intentSha256: String,
    val operation: WalletKnsOperation,
    val ownerAddress: String,
    val domainOrAsset: String,
    val targetAddress: String?,
    val identitySequence: Long,
    val acceptedAtMillis: Long,
    val expiresAtMillis: Long
) {
    /**
     * The intent is validated first, and then every recorded field must match it. The accepted
     * time must fall in [createdAt, now] and come before the expiry. For example, with created
     * 1000, expires 121000 and accepted 5000, a call at now 6000 passes, but a call at now 4000
     * fails. Returns this so the call can be chained.
     */
    fun validate(intent: WalletKnsOperationIntent, nowMillis: Long): WalletKnsOperationConsent {
        intent.validate(nowMillis)
        if (disclosureVersion != CurrentDisclosureVersion ||
            intentSha256 != intent.intentSha256() ||
            operation != intent.operation ||
            ownerAddress != intent.ownerRoute.address ||
            domainOrAsset != intent.domainOrAsset ||
            targetAddress != intent.targetAddress ||
            identitySequence != intent.identitySequence ||
            acceptedAtMillis < intent.createdAtMillis ||
            acceptedAtMillis > nowMillis ||
            acceptedAtMillis >= expiresAtMillis ||
            expiresAtMillis != intent.expiresAtMillis
        ) throw failure(WalletKnsOperationFailure.ConsentMismatch)
        return this
    }

    class Flow(
        draft: WalletKnsOperationDraft,
        communicationIdentityAddress: String? = null,
        nowMillis: Long
    ) {
        private val intent = draft.intent
        val presentation: WalletKnsConsentPresentation =
            WalletKnsConsentPresentation.from(draft, communicationIdentityAddress)
        /**
         * Only the Flow methods change the stage. Authorized, Cancelled and Expired are final,
         * because requireActive rejects every later step.
         */
        var stage: WalletKnsConsentStage = WalletKnsConsentStage.Preview
            private set
        /**
         * The flow cannot start on an intent that is invalid or already expired.
         */
        init { intent.validate(nowMillis) }

        /**
         * Acknowledgment can be toggled only before authentication begins. Unchecking it sends the
         * flow back to Preview.
         */
        fun setAcknowledged(acknowledged: Boolean, nowMillis: Long) {
            requireActive(nowMillis)
            if (stage != WalletKnsConsentStage.Preview && stage != WalletKnsConsentStage.Acknowledged) {
                throw failure(WalletKnsOperationFailure.ConsentState)
            }
            stage = if (acknowledged) {
                WalletKnsConsentStage.Acknowledged
            } else {
                WalletKnsConsentStage.Preview
            }
        }

        fun beginDeviceAuthentication(nowMillis: Long) {
            requireActive(nowMillis)
            if (stage != WalletKnsConsentStage.Acknowledged) {
                throw failure(WalletKnsOperationFailure.ConsentRequired)
            }
            stage = WalletKnsConsentStage.Authenticating
        }

        fun finishDeviceAuthentication(
            succeeded: Boolean,
            nowMillis: Long
        ): WalletKnsOperationConsent {
            requireActive(nowMillis)
            if (stage != WalletKnsConsentStage.Authenticating) {
                throw failure(WalletKnsOperationFailure.ConsentState)
            }
            // After a denied authentication the flow returns to Acknowledged, so the user can try
            // again without acknowledging a second time.
            if (!succeeded) {
                stage = WalletKnsConsentStage.Acknowledged
                throw failure(WalletKnsOperationFailure.AuthenticationDenied)
            }
            // The intent is checked again because time may have passed during authentication.
            intent.validate(nowMillis)
            // acceptedAt is set to this successful call's time. It passed requireActive, so it
            // lies inside the window that validate checks.
            return WalletKnsOperationConsent(
                disclosureVersion = CurrentDisclosureVersion,
                intentSha256 = intent.intentSha256(),
                operation = intent.operation,
                ownerAddress = intent.ownerRoute.address,
                domainOrAsset = intent.domainOrAsset,
                targetAddress = intent.targetAddress,
                identitySequence = intent.identitySequence,
                acceptedAtMillis = nowMillis,
                expiresAtMillis = intent.expiresAtMillis
            ).also { stage = WalletKnsConsentStage.Authorized }
        }

        /**
         * This step checks no time. It never overwrites Authorized or Expired, and cancelling
         * twice has no further effect.
         */
        fun cancel() {
            if (stage != WalletKnsConsentStage.Authorized &&
                stage != WalletKnsConsentStage.Expired
            ) stage = WalletKnsConsentStage.Cancelled
        }

        /**
         * The window is half-open, [createdAt, expiresAt). With expiry 121000, a call at 121000
         * marks the flow Expired and throws.
         */
        private fun requireActive(nowMillis: Long) {
            if (nowMillis < intent.createdAtMillis || nowMillis >= intent.expiresAtMillis) {
                stage = WalletKnsConsentStage.Expired
                throw failure(WalletKnsOperationFailure.Expired)
            }
            if (stage == WalletKnsConsentStage.Cancelled ||
                stage == WalletKnsConsentStage.Authorized ||
                stage == WalletKnsConsentStage.Expired
            ) throw failure(WalletKnsOperationFailure.ConsentState)
        }
    }

    companion object {
        /**
         * This version is stamped into each new consent, and validate rejects any other value.
         */
        const val CurrentDisclosureVersion = 1
    }
}
