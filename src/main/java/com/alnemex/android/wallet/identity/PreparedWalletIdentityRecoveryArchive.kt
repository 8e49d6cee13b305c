/*
 * Pairs a recovery archive with a canonical JSON string.
 */
package com.alnemex.android.wallet.identity

data class PreparedWalletIdentityRecoveryArchive(
    val archive: WalletIdentityRecoveryArchive,
    val canonicalArchiveJson: String
)
