/*
 * Failure kinds raised by communication routing and signing, each with the snake_case string used
 * as the exception message.
 */
package com.alnemex.android.wallet.communication

enum class WalletCommunicationRuntimeFailure(val wireValue: String) {
    UnsupportedSurface("unsupported_surface"),
    InvalidMessage("invalid_message"),
    RegistryConflict("registry_conflict"),
    DerivationMismatch("derivation_mismatch"),
    SignatureVerificationFailed("signature_verification_failed"),
}
