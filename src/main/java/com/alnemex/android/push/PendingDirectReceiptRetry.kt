/*
 * Holds one queued direct read receipt awaiting retry, tied to the sender wallet's authority, a
 * peer and a target transaction, plus attempt and lease bookkeeping. create validates and
 * normalizes input, returning null on any rejection, and leaves the bookkeeping fields at their
 * defaults; identityKey and key derive lookup strings from the stored fields.
 */
package com.alnemex.android.push

import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.wallet.KaspaAddress

data class PendingDirectReceiptRetry(
    val senderWallet: String,
    val senderWalletBindingHash: String,
    val senderWalletRevision: Long,
    val peerAddress: String,
    val targetTxId: String,
    val state: AlneMexReadReceiptState,
    val createdAtMillis: Long,
    val lastAttemptAtMillis: Long = 0L,
    val attempts: Int = 0,
    val attemptClaimId: String? = null,
    val attemptClaimedAtMillis: Long = 0L,
    val attemptLeaseExpiresAtMillis: Long = 0L,
    val transportStartedAtMillis: Long? = null
) {
    /**
     * Rebuilt on each access from the three sender fields, so it always matches the stored wallet
     * identity.
     */
    val ownerAuthority: DirectReceiptOwnerAuthority
        get() = DirectReceiptOwnerAuthority(
            walletAddress = senderWallet,
            walletBindingHash = senderWalletBindingHash,
            walletRevision = senderWalletRevision
        )

    companion object {
        fun create(
            ownerAuthority: DirectReceiptOwnerAuthority,
            peerAddress: String,
            targetTxId: String,
            state: AlneMexReadReceiptState,
            createdAtMillis: Long
        ): PendingDirectReceiptRetry? {
            val normalizedPeer = peerAddress.normalizedReceiptAddress() ?: return null
            // Rejects when either address fails to decode or the peer equals the owner wallet; the
            // owner address is compared as given, without normalization.
            if (KaspaAddress.decode(ownerAuthority.walletAddress) == null ||
                KaspaAddress.decode(normalizedPeer) == null ||
                ownerAuthority.walletAddress == normalizedPeer
            ) {
                return null
            }
            val normalizedTarget =
                AlneMexReadReceiptPayload.normalizedTargetTxId(targetTxId) ?: return null
            // Only exactly 64 lowercase hex characters pass, so an id still holding uppercase or
            // of other length after normalization is refused.
            if (normalizedTarget.length != 64 ||
                !normalizedTarget.all { it in '0'..'9' || it in 'a'..'f' }
            ) {
                return null
            }
            return PendingDirectReceiptRetry(
                senderWallet = ownerAuthority.walletAddress,
                senderWalletBindingHash = ownerAuthority.walletBindingHash,
                senderWalletRevision = ownerAuthority.walletRevision,
                peerAddress = normalizedPeer,
                targetTxId = normalizedTarget,
                state = state,
                createdAtMillis = createdAtMillis
            )
        }
    }

    val identityKey: String
        get() = directReceiptIdentityKey(
            ownerAuthority = ownerAuthority,
            peerAddress = peerAddress,
            targetTxId = targetTxId
        )

    /**
     * Appends the state's wire value, so retries for the same owner, peer and target but different
     * states get distinct keys.
     */
    val key: String
        get() = "$identityKey:${state.wireValue}"
}
