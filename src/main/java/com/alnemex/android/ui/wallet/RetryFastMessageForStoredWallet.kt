/*
 * Retries sending one stored fast message for the wallet on this device. It loads the wallet and
 * the conversation, builds a normalized peer address, and runs everything else inside a per-peer
 * operation keyed by that address. Inside that operation it checks the conversation again,
 * captures a finalization authority, and runs a best-effort capability bootstrap. The retry itself
 * then uses that same authority and the bootstrap's blocking message id.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapRuntime
import com.alnemex.android.fast.FastLocalAuthorityRejectedException
import com.alnemex.android.fast.FastMessageRepository
import com.alnemex.android.fast.FastRetrySendUseCase
import com.alnemex.android.fast.FastSendResult
import com.alnemex.android.fast.requireUserPayloadMayProceed
import com.alnemex.android.fast.runBestEffortDirectFastCapabilityBootstrap
import com.alnemex.android.wallet.WalletRepository

internal suspend fun retryFastMessageForStoredWallet(
    repository: WalletRepository,
    database: AlneMexDatabase,
    message: FastMessageEntity,
    fastMessageRepository: FastMessageRepository,
    fastRetrySendUseCase: FastRetrySendUseCase,
    capabilityBootstrapRuntime: FastDirectAuxiliaryCapabilityBootstrapRuntime,
): FastSendResult {
    val wallet = checkNotNull(repository.loadStoredWallet()) { "Wallet fehlt." }
    val initialConversation = checkNotNull(database.conversationDao().get(message.conversationId)) {
        "Fast-Konversation fehlt."
    }
    // Trimming and lowercasing makes " 0xAB " and "0xab" the same key; a blank result fails the
    // require below.
    val peerAddress = initialConversation.peerAddress.trim().lowercase()
    require(peerAddress.isNotEmpty()) { "Fast-Peer fehlt." }
    return DirectChatPeerAuthorityRuntime.withPeerOperation(peerAddress) {
        // Re-check the conversation under the peer lock before sending.
        val conversation = checkNotNull(database.conversationDao().get(message.conversationId)) {
            "Fast-Konversation fehlt."
        }
        // Between the first read and entering the peer operation, the conversation may have moved
        // to another peer or been deleted; either case rejects the retry rather than sending.
        if (
            conversation.peerAddress.trim().lowercase() != peerAddress ||
            AlneMexLocalTruthPolicy.isConversationDeleted(database, conversation.id, peerAddress)
        ) {
            throw FastLocalAuthorityRejectedException(
                "fast_retry_peer_authority",
            )
        }
        // A null expectedAuthority captures whatever authority is current, and a null result
        // rejects; the captured value is then passed to both the bootstrap and the retry.
        val authority = fastMessageRepository.captureFinalizationAuthority(
            ownerAddressHint = wallet.address,
            expectedAuthority = null,
        ) ?: throw FastLocalAuthorityRejectedException("fast_retry_capture_authority")
        val capabilityBootstrapResult = runBestEffortDirectFastCapabilityBootstrap({
            capabilityBootstrapRuntime.ensureAdvertised(
                conversation = conversation,
                frozenAuthority = authority,
            )
        })
        // This gate runs before any user payload is retried, and any blocking message id it
        // reports is forwarded to the retry.
        capabilityBootstrapResult.requireUserPayloadMayProceed()
        fastRetrySendUseCase.retry(
            fastMessageId = message.fastMessageId,
            blockedByFastMessageId = capabilityBootstrapResult.blockedByFastMessageId,
            requiredConnectedPeerAddress = conversation.peerAddress,
            expectedAuthority = authority,
        )
    }
}
