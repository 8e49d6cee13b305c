/*
 * Reasons a wallet-guard operation returns GuardRejected or throws a lifecycle exception.
 */
package com.alnemex.android.wallet

enum class WalletGuardRejection {
    InvalidIdentity,
    InvalidRevision,
    RevisionConflict,
    RevisionOverflow,
    PersistenceUnavailable,
    NoActiveAuthority,
    StaleHandle,
    GenerationOverflow,
    NonceUnavailable,
}
