package com.alnemex.android.profile

import com.alnemex.android.chat.ProcessOwnedSendExpectedOwner
import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import kotlinx.coroutines.sync.Mutex

internal class ProfileAvatarV2Coordinator(
    private val database: AlneMexDatabase
) {
    private data class ActiveAvatarBinding(
        val walletScope: String,
        val presentationOwner: String,
        val ownerAuthority: DirectChatLocalAuthorityToken,
        val peerAuthorityIsHeld: () -> Boolean = { true }
    ) {
        fun expectedProcessOwnedOwner(): ProcessOwnedSendExpectedOwner =
            ProcessOwnedSendExpectedOwner(
                walletAddress = ownerAuthority.walletAddress,
                walletBindingHash = ownerAuthority.walletBindingHash,
                walletRevision = ownerAuthority.walletRevision
            )
    }

    private suspend fun bindingIsCurrent(binding: ActiveAvatarBinding): Boolean {
        // Re-resolves with the binding's own authority; a missing binding or a changed scope or
        // owner means stale.
        val current = activeBinding(
            expectedAuthority = binding.ownerAuthority,
            peerAuthorityIsHeld = binding.peerAuthorityIsHeld
        ) ?: return false
        return current.walletScope == binding.walletScope &&
            current.presentationOwner == binding.presentationOwner
    }

    private suspend fun conversationForPeer(peer: String): ConversationEntity? {
        val normalizedPeer = normalizedAddress(peer)
        // Compares normalized addresses, so the first stored row that normalizes to the peer wins.
        return database.conversationDao().listConversations().firstOrNull {
            normalizedAddress(it.peerAddress) == normalizedPeer
        }
    }

    private suspend fun isActiveContact(peer: String): Boolean {
        val normalized = normalizedAddress(peer)
        // Both must hold: a connected contact that is also not marked deleted locally.
        return ContactConnectionEligibilityPolicy.isConnected(
            ContactRepository(database).getContact(normalized)
        ) && !AlneMexLocalTruthPolicy.isContactDeleted(
            database,
            normalized
        )
    }

    /**
     * Orders by revisionCounter first; on a tie a cleared (None) state outranks a set one, then
     * revisionId breaks the rest by string order. Example: counters 5 and 5, first None and second
     * set, gives 1.
     */
    private fun compareHintTuple(
        first: AvatarStateV2,
        second: AvatarStateV2
    ): Int {
        val revisionCompare = first.revisionCounter.compareTo(second.revisionCounter)
        if (revisionCompare != 0) return revisionCompare
        val firstCleared = first.kind == ProfileAvatarKindV2.None
        val secondCleared = second.kind == ProfileAvatarKindV2.None
        if (firstCleared && !secondCleared) return 1
        if (secondCleared && !firstCleared) return -1
        return first.revisionId.compareTo(second.revisionId)
    }

    private companion object {
        /**
         * Stripes live in the companion, so every coordinator instance shares them; distinct keys
         * may hash to one stripe and wait on each other.
         */
        private val outboundRequestMutexes = List(AVATAR_OUTBOUND_REQUEST_MUTEX_COUNT) {
            Mutex()
        }
        private val inboundRequestMutexes = List(AVATAR_INBOUND_REQUEST_MUTEX_COUNT) {
            Mutex()
        }
        private val uploadMutexes = List(AVATAR_UPLOAD_MUTEX_COUNT) {
            Mutex()
        }

        private fun outboundRequestMutex(
            walletScope: String,
            peer: String
        ): Mutex = outboundRequestMutexes[
            mutexIndex(
                "$walletScope\u0000$peer\u0000outbound-request",
                outboundRequestMutexes.size
            )
        ]

        private fun inboundRequestMutex(
            walletScope: String,
            peer: String,
            requestId: String
        ): Mutex = inboundRequestMutexes[
            mutexIndex(
                "$walletScope\u0000$peer\u0000$requestId",
                inboundRequestMutexes.size
            )
        ]

        private fun uploadMutex(walletScope: String, revisionId: String): Mutex =
            uploadMutexes[
                mutexIndex(
                    "$walletScope\u0000$revisionId\u0000relay",
                    uploadMutexes.size
                )
            ]

        // Maps a key onto a stripe index using its non-negative hash.
        private fun mutexIndex(value: String, size: Int): Int =
            (value.hashCode() and Int.MAX_VALUE) % size
    }
}
