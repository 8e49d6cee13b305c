/*
 * Reasons an experimental activation can be rejected, carried by
 * WalletV2ExperimentalActivationException.
 */
package com.alnemex.android.wallet

enum class WalletV2ExperimentalActivationFailure {
    InvalidRecord,
    WrongWalletRoot,
    UnavailableInBuild,
    WalletMissing,
    StaleConsent,
    ConflictingRecord,
    AuthorizationRequired,
    UnauthorizedWallet,
}
