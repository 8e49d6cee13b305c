/*
 * Lists each failure kind for KNS operations, each paired with a fixed lowercase wire string.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsOperationFailure(val wireValue: String) {
    FeatureDisabled("feature_disabled"),
    IdentityUnavailable("identity_unavailable"),
    InvalidRoute("invalid_route"),
    InvalidIntent("invalid_intent"),
    /**
     * Consent Flow raises this when the current time falls outside the intent's window.
     */
    Expired("expired"),
    ConsentRequired("consent_required"),
    /**
     * Raised by consent validation when any recorded field differs from the intent.
     */
    ConsentMismatch("consent_mismatch"),
    /**
     * Raised when a Flow step is called in the wrong stage.
     */
    ConsentState("consent_state"),
    /**
     * Raised when device authentication fails, and the flow drops back to Acknowledged.
     */
    AuthenticationDenied("authentication_denied"),
    AuthorizationReplay("authorization_replay"),
    AuthorizationMismatch("authorization_mismatch"),
    AuthorizationCapacity("authorization_capacity"),
    PayloadMismatch("payload_mismatch"),
    InputOwnershipMismatch("input_ownership_mismatch"),
    SignerStateChanged("signer_state_changed"),
    TransactionMismatch("transaction_mismatch"),
    FeeLimitExceeded("fee_limit_exceeded"),
    UnsupportedOperation("unsupported_operation")
}
