/*
 * Holds a wallet owner, binding hash and revision; construction throws IllegalArgumentException if
 * any value is out of range or not already in normalizedFinalizationValue form.
 */
package com.alnemex.android.fast

import com.alnemex.android.wallet.DirectChatLocalAuthorityToken

/**
 * Wallet owner, binding hash and revision that a local finalization is validated against.
 */
data class FastLocalFinalizationAuthority(
    val ownerAddress: String,
    val walletBindingHash: String,
    val walletRevision: Long
) {
    init {
        // Values must arrive already normalized, since this rejects them rather than normalizing
        // them.
        require(ownerAddress == ownerAddress.normalizedFinalizationValue())
        require(ownerAddress.isNotEmpty() && ownerAddress.length <= 256)
        require(walletBindingHash == walletBindingHash.normalizedFinalizationValue())
        require(finalizationBindingHashPattern.matches(walletBindingHash))
        // A revision of 0 or below fails.
        require(walletRevision > 0L)
    }
}

/**
 * Address and hash are normalized here, but the revision passes unchanged, so a zero revision
 * still throws.
 */
internal fun DirectChatLocalAuthorityToken.toFastLocalFinalizationAuthority(): FastLocalFinalizationAuthority =
    FastLocalFinalizationAuthority(
        walletAddress.normalizedFinalizationValue(),
        walletBindingHash.normalizedFinalizationValue(),
        walletRevision,
    )
