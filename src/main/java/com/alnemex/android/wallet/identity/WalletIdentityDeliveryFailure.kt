/*
 * Lists the reasons a delivery can fail. Each reason has a fixed lowercase wire string, which the
 * delivery exception passes on as its message.
 */
package com.alnemex.android.wallet.identity

internal enum class WalletIdentityDeliveryFailure(val wireValue: String) {
    FeatureDisabled("feature_disabled"),
    InvalidPayload("invalid_payload"),
    NonCanonicalPayload("non_canonical_payload"),
    InvalidIdentifier("invalid_identifier"),
    InvalidRecipient("invalid_recipient"),
    InvalidTimeWindow("invalid_time_window"),
    Expired("expired"),
    EncryptionFailed("encryption_failed"),
    DecryptionFailed("decryption_failed"),
    BindingMismatch("binding_mismatch"),
}
