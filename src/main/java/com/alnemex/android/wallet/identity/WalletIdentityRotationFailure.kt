/*
 * Lists the rotation failure reasons, each with a wire value that WalletIdentityRotationException
 * uses as its message.
 */
package com.alnemex.android.wallet.identity

enum class WalletIdentityRotationFailure(val wireValue: String) {
    /**
     * Each wireValue is its constant's name in snake_case, for example StaleRotation becomes
     * stale_rotation.
     */
    InvalidPayload("invalid_payload"),
    NonCanonicalPayload("non_canonical_payload"),
    InvalidIdentifier("invalid_identifier"),
    InvalidSequence("invalid_sequence"),
    InvalidTimeWindow("invalid_time_window"),
    Expired("expired"),
    InvalidNonce("invalid_nonce"),
    InvalidIdentity("invalid_identity"),
    InvalidSignature("invalid_signature"),
    StateConflict("state_conflict"),
    StaleRotation("stale_rotation"),
    GraceUnavailable("grace_unavailable"),
    RevokedIdentity("revoked_identity")
}
