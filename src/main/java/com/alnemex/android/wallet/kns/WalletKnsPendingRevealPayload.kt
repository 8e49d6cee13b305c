/*
 * Bundles the values for a pending KNS reveal: timing, route, expected commit and reveal ids, and
 * the signed reveal transaction.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.wallet.WalletAddressRoute

/**
 * Only acceptedCommitTransactionId and mediaChainReservation may be null, and
 * mediaChainReservation defaults to null so callers can omit it.
 */
data class WalletKnsPendingRevealPayload(
    val schemaVersion: Int,
    val recoveryHandle: String,
    val state: WalletKnsPendingRevealState,
    val retentionMillis: Long,
    val recoveryExpiresAtMillis: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val operation: WalletKnsOperation,
    val route: WalletAddressRoute,
    val identitySequence: Long,
    val intentSha256: String,
    val expectedCommitTransactionId: String,
    val expectedRevealTransactionId: String,
    val signedReveal: NativeSignedContextualMessageTransaction,
    val acceptedCommitTransactionId: String?,
    val mediaChainReservation: WalletKnsPendingRevealMediaChainReservation? = null,
) {
    /**
     * Hides every field value when printed, including the signed reveal, while equals, hashCode
     * and copy still use all fields.
     */
    override fun toString(): String = "WalletKnsPendingRevealPayload(value=[redacted])"
}
