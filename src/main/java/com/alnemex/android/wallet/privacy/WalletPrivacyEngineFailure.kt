/*
 * Lists the reasons that fail wraps in a WalletPrivacyValidationException to abort a privacy
 * evaluation.
 */
package com.alnemex.android.wallet.privacy

enum class WalletPrivacyEngineFailure {
    InvalidRequest,
    InvalidRegistry,
    InvalidState,
    ObservationConflict,
    RegistryUnavailable,
    HashingFailure,
    StorageConflict,
    StorageFailure,
}
