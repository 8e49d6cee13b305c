/*
 * Validates and carries the wallet identity that owns fast receipt retries: a normalized address,
 * a 64-character lowercase hex binding hash and a positive revision. from() normalizes a token's
 * address before construction, and matches() compares a token against the stored values.
 */
package com.alnemex.android.fast

import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import java.util.Locale

data class FastReceiptOwnerAuthority(
    val walletAddress: String,
    val walletBindingHash: String,
    val walletRevision: Long,
) {
    init {
        val normalizedAddress = walletAddress.trim().lowercase(Locale.US)
        // The address must already be trimmed and lowercased, so " 0xAB" is rejected here rather
        // than fixed; from() applies that normalization before constructing.
        require(walletAddress == normalizedAddress) {
            "Fast receipt owner address must be normalized"
        }
        require(walletAddress.isNotBlank() && walletAddress.length <= maxAddressLength) {
            "Fast receipt owner address is invalid"
        }
        require(walletBindingHash.matches(Regex("[0-9a-f]{64}"))) {
            "Fast receipt owner binding must be a SHA-256 digest"
        }
        require(walletRevision > 0) { "Fast receipt owner revision must be positive" }
    }

    /**
     * Only the address is compared without regard to case; a token whose revision or binding hash
     * differs does not match.
     */
    internal fun matches(token: DirectChatLocalAuthorityToken): Boolean =
        walletAddress.equals(token.walletAddress, ignoreCase = true) &&
            walletBindingHash == token.walletBindingHash &&
            walletRevision == token.walletRevision

    companion object {
        private const val maxAddressLength = 256

        fun from(token: DirectChatLocalAuthorityToken): FastReceiptOwnerAuthority =
            FastReceiptOwnerAuthority(
                walletAddress = token.walletAddress.trim().lowercase(Locale.US),
                walletBindingHash = token.walletBindingHash,
                walletRevision = token.walletRevision,
            )
    }
}
