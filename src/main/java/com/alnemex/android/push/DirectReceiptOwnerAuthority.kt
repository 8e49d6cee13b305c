/*
 * Identifies a direct-receipt owner by wallet address, binding hash and revision, checked on
 * construction and compared field by field with a local authority token.
 */
package com.alnemex.android.push

import com.alnemex.android.wallet.DirectChatLocalAuthorityToken

data class DirectReceiptOwnerAuthority(
    val walletAddress: String,
    val walletBindingHash: String,
    val walletRevision: Long,
) {
    init {
        require(walletAddress == walletAddress.normalizedReceiptAddress())
        // The hash must be exactly 64 lowercase hex characters, so uppercase hex is rejected.
        require(Regex("[0-9a-f]{64}").matches(walletBindingHash))
        require(walletRevision > 0L)
    }

    internal fun matches(token: DirectChatLocalAuthorityToken): Boolean =
        walletAddress == token.walletAddress &&
            walletBindingHash == token.walletBindingHash &&
            walletRevision == token.walletRevision

    companion object {
        /**
         * Copies the token's fields, so a token that fails the init checks throws
         * IllegalArgumentException.
         */
        internal fun from(token: DirectChatLocalAuthorityToken): DirectReceiptOwnerAuthority =
            DirectReceiptOwnerAuthority(
                walletAddress = token.walletAddress,
                walletBindingHash = token.walletBindingHash,
                walletRevision = token.walletRevision,
            )
    }
}
