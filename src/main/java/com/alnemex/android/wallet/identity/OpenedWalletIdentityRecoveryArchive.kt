/*
 * Immutable pair holding a recovery archive together with its envelope.
 */
package com.alnemex.android.wallet.identity

data class OpenedWalletIdentityRecoveryArchive(
    val archive: WalletIdentityRecoveryArchive,
    val envelope: WalletIdentityRecoveryEnvelope
)
