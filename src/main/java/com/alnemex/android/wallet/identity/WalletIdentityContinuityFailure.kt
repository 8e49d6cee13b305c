/*
 * Continuity failure reasons, each paired with the snake_case string that becomes the exception
 * message when wrapped in WalletIdentityContinuityException.
 */
package com.alnemex.android.wallet.identity

internal enum class WalletIdentityContinuityFailure(val wireValue: String) {
    FeatureDisabled("feature_disabled"),
    InvalidPayload("invalid_payload"),
    NonCanonicalPayload("non_canonical_payload"),
    BindingMismatch("binding_mismatch"),
    InvalidSignature("invalid_signature"),
    InvalidTimeWindow("invalid_time_window"),
    Expired("expired"),
}
