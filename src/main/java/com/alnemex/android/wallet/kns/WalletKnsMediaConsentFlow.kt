/*
 * Moves through WalletKnsMediaConsentStage as a state machine. Preview toggles with Acknowledged,
 * Acknowledged moves to Authenticating, and a successful authentication yields a
 * WalletKnsMediaConsent and ends in Authorized. Each transition first calls requireActive, which
 * checks the time window and refuses finished stages, so callers must follow this order with a
 * current timestamp.
 */
package com.alnemex.android.wallet.kns

/** Consent steps from preview through acknowledgement and device authentication; valid only while the descriptor is active. */
class WalletKnsMediaConsentFlow(
    private val descriptor: WalletKnsMediaDescriptor,
    nowMillis: Long,
) {
    var stage: WalletKnsMediaConsentStage = WalletKnsMediaConsentStage.Preview
        private set

    init {
        // The descriptor is checked at construction and again inside accepting when the consent is
        // issued.
        descriptor.validate(nowMillis)
    }

    fun setAcknowledged(acknowledged: Boolean, nowMillis: Long) {
        requireActive(nowMillis)
        // Acknowledgement can be toggled only before authentication begins, and unchecking it
        // returns to Preview.
        if (stage != WalletKnsMediaConsentStage.Preview && stage != WalletKnsMediaConsentStage.Acknowledged) {
            failMedia(WalletKnsMediaFailure.ConsentState)
        }
        stage = if (acknowledged) {
            WalletKnsMediaConsentStage.Acknowledged
        } else {
            WalletKnsMediaConsentStage.Preview
        }
    }

    fun beginDeviceAuthentication(nowMillis: Long) {
        requireActive(nowMillis)
        if (stage != WalletKnsMediaConsentStage.Acknowledged) {
            failMedia(WalletKnsMediaFailure.ConsentState)
        }
        stage = WalletKnsMediaConsentStage.Authenticating
    }

    fun finishDeviceAuthentication(succeeded: Boolean, nowMillis: Long): WalletKnsMediaConsent {
        requireActive(nowMillis)
        if (stage != WalletKnsMediaConsentStage.Authenticating) {
            failMedia(WalletKnsMediaFailure.ConsentState)
        }
        if (!succeeded) {
            // Falling back to Acknowledged before failing lets the user retry
            // beginDeviceAuthentication without acknowledging again.
            stage = WalletKnsMediaConsentStage.Acknowledged
            failMedia(WalletKnsMediaFailure.AuthenticationDenied)
        }
        val consent = WalletKnsMediaConsent.accepting(descriptor, nowMillis)
        // The stage is set only after accepting succeeds, so a failure there leaves the flow in
        // Authenticating.
        stage = WalletKnsMediaConsentStage.Authorized
        return consent
    }

    fun cancel() {
        // Skips requireActive and leaves Authorized and Expired untouched, so it can be called at
        // any time, and repeating it is harmless.
        if (
            stage != WalletKnsMediaConsentStage.Authorized &&
            stage != WalletKnsMediaConsentStage.Expired
        ) {
            stage = WalletKnsMediaConsentStage.Cancelled
        }
    }

    private fun requireActive(nowMillis: Long) {
        // The window is half-open: with created 1000 and expires 5000, now 4999 passes and 5000
        // marks the flow Expired. This check runs first, so an elapsed window overwrites even a
        // Cancelled or Authorized stage.
        if (nowMillis !in descriptor.createdAtMillis until descriptor.expiresAtMillis) {
            stage = WalletKnsMediaConsentStage.Expired
            failMedia(WalletKnsMediaFailure.Expired)
        }
        if (
            stage == WalletKnsMediaConsentStage.Cancelled ||
            stage == WalletKnsMediaConsentStage.Authorized ||
            stage == WalletKnsMediaConsentStage.Expired
        ) {
            failMedia(WalletKnsMediaFailure.ConsentState)
        }
    }
}
