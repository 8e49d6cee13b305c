package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file is an excerpt: part 3 of 11 of ChatSendUseCase. It covers the direct send
// authority wrapper, the normal-send contact gate check, and the payment and sweep enqueue paths.
// Members used here that are declared in other parts:
//   companion object vals handshakeAmountSompi, kasiaCompatibleMessageAmountSompi,
//     sweepMinimumBalanceSompi: ULong
//   private fun normalizedDirectPeer(peerAddress: String): String
//   fun StoredWallet.processOwnedSendExpectedOwner(): ProcessOwnedSendExpectedOwner
class ChatSendUseCase internal constructor(
    internal val walletRepository: WalletRepository,
    internal val messageRepository: MessageRepository,
    private val contactRequestRepository: ContactRequestRepository? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Runs block for the conversation's peer while holding the send authority of the stored wallet;
    // block receives the conversation as re-read from the operation database.
    private suspend fun <T> withDirectSendAuthority(
        conversation: ConversationEntity,
        operation: String,
        block: suspend (
            StoredWallet,
            ConversationEntity,
            ProcessOwnedSendAuthority,
            AlneMexDatabase,
            ProcessOwnedSendExpectedOwner,
        ) -> T,
    ): T {
        val peer = normalizedDirectPeer(conversation.peerAddress)
        val operationDatabase = walletRepository.operationAuthorityDatabase()
        // The whole wallet read, authority hold, admission and block run inside this peer's
        // operation, so the wallet is read only after the peer operation has been entered.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(peer) {
            val wallet = withContext(Dispatchers.IO) {
                walletRepository.storedWallet()
            } ?: error("Wallet fehlt.")
            val expectedOwner = wallet.processOwnedSendExpectedOwner()
            // `use` closes the authority when the block returns or throws, so a failed admission
            // or send still releases it.
            ProcessOwnedSendAuthority.acquire(
                operationDatabase,
                expectedOwner.walletAddress,
            ).use { authority ->
                authority.requireExpectedOwner(expectedOwner, "${operation}_expected_owner")
                authority.mutate(operation = "${operation}_admission") {
                    withDirectSendAdmission(
                        walletRepository = walletRepository,
                        operationDatabase = operationDatabase,
                        conversation = conversation,
                        expectedOwner = expectedOwner,
                    )
                }
                // The conversation is re-read after admission, and block gets this row rather than
                // the caller's copy. The id is trimmed first, and a row missing by then fails with
                // an error tagged by the operation name.
                val liveConversation = operationDatabase.conversationDao()
                    .get(conversation.id.trim())
                    ?: error("${operation}_conversation_missing")
                block(wallet, liveConversation, authority, operationDatabase, expectedOwner)
            }
        }
    }

    // Returns the contact request gate message, unless the conversation already has established messages.
    private suspend fun contactRequestGateMessageForNormalSend(conversation: ConversationEntity): String? {
        // Without a contact request repository there is never a gate.
        val repository = contactRequestRepository ?: return null
        val gateMessage = repository.contactRequestGateMessage(conversation.peerAddress) ?: return null
        // The gate is looked up first but is dropped once the conversation has established
        // messages.
        if (messageRepository.hasEstablishedMessages(conversation.id)) {
            return null
        }
        return gateMessage
    }

    suspend fun enqueuePayment(
        conversation: ConversationEntity,
        amountSompi: ULong,
        note: String?,
    ): EnqueuedContextualChatPayload {
        require(amountSompi > 0uL) { "Betrag muss groesser als 0 sein." }
        // The timestamp is taken before waiting on the peer operation and send authority, so it
        // reflects when the request was made.
        val createdAtMillis = nowMillis()
        val changeOutputCount = chatPaymentChangeOutputCount()
        return enqueuePayment(
            conversation,
            amountSompi,
            note,
            createdAtMillis,
            chatPaymentMinimumFeeMultiplier(false),
            changeOutputCount,
        )
    }

    suspend fun enqueueSweepPayment(
        conversation: ConversationEntity,
        note: String?,
        minimumBalanceSompi: ULong = sweepMinimumBalanceSompi,
    ): EnqueuedContextualChatPayload {
        val createdAtMillis = nowMillis()
        val changeOutputCount = chatPaymentChangeOutputCount()
        // A null amount selects sweep mode, and the minimum fee multiplier is taken with true
        // instead of false.
        return enqueuePayment(
            conversation,
            null,
            note,
            createdAtMillis,
            chatPaymentMinimumFeeMultiplier(true),
            changeOutputCount,
            minimumBalanceSompi,
        )
    }

    // Exactly one of requestedAmountSompi (normal payment) and exactSweepMinimumBalanceSompi (sweep) is set.
    private suspend fun enqueuePayment(
        conversation: ConversationEntity,
        requestedAmountSompi: ULong?,
        note: String?,
        createdAtMillis: Long,
        minimumFeeMultiplier: Double? = null,
        changeOutputCount: Int,
        exactSweepMinimumBalanceSompi: ULong? = null,
    ): EnqueuedContextualChatPayload {
        // Both set or both null throws, so a call cannot mix normal and sweep modes.
        require((exactSweepMinimumBalanceSompi != null) != (requestedAmountSompi != null)) {
            "Payment mode mismatch."
        }
        // Zero is rejected here too, because this path can be reached without the public check.
        require(requestedAmountSompi == null || requestedAmountSompi > 0uL) {
            "Betrag muss groesser als 0 sein."
        }
        return withDirectSendAuthority(conversation, "direct_payment") {
                wallet, liveConversation, authority, database, expectedOwner ->
            enqueueDirectPayment(
                wallet,
                liveConversation,
                authority,
                database,
                expectedOwner,
                requestedAmountSompi,
                exactSweepMinimumBalanceSompi,
                note,
                createdAtMillis,
                minimumFeeMultiplier,
                changeOutputCount,
            )
        }
    }
}
