/*
 * Lists the ways an identity recovery can fail, each tied to the lowercase string used on the wire
 * and, through the exception, as its message.
 */
package com.alnemex.android.wallet.identity

enum class WalletIdentityRecoveryFailure(val wireValue: String) {
    FeatureDisabled("feature_disabled"),
    NoData("no_data"),
    InvalidPayload("invalid_payload"),
    NonCanonicalPayload("non_canonical_payload"),
    InvalidRecoveryKey("invalid_recovery_key"),
    InvalidSignature("invalid_signature"),
    EncryptionFailed("encryption_failed"),
    DecryptionFailed("decryption_failed"),
    BindingMismatch("binding_mismatch"),
    CapacityExceeded("capacity_exceeded"),
}
