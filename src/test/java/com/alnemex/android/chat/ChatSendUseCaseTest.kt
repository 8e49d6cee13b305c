/*
 * Checks that ChatSendUseCase.enqueueContextualPayload turns a chat text into an outbox row whose
 * payload no longer holds the plaintext, and also stores a local message. The test creates a
 * wallet, a conversation and a connected contact in the provider's database, then wires the use
 * case to repositories over that same database. It sends one real text and then a blank one.
 */
package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.ui.wallet.conversationIdForAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.alnemex.android.wallet.WalletRepository

@RunWith(RobolectricTestRunner::class)
class ChatSendUseCaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val database = AlneMexDatabaseProvider.get(context)
    private val wallets = WalletRepository(context)
    /**
     * The peer comes from a newly generated mnemonic, so each run uses a fresh address; only its
     * address is used here.
     */
    private val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic())

    @Test
    fun textIsEncryptedIntoTheOutboxAndShownInTheChat() = runBlocking {
        // The use case needs a stored wallet, and !! fails the test at once if creation returns
        // null.
        wallets.createWallet()!!
        val conversationId = conversationIdForAddress(peer.address)
        ConversationRepository(database).upsertConversation(conversationId, peer.address)
        // The peer is stored as a Connected contact before anything is sent.
        ContactRepository(database).upsertContact(peer.address, connectionKind = ContactConnectionKind.Connected)
        val conversation = database.conversationDao().get(conversationId)!!
        val outbox = OutboxRepository(database)
        val useCase = ChatSendUseCase(
            walletRepository = wallets,
            messageRepository = MessageRepository(database),
            outboxRepository = outbox,
            conversationRepository = ConversationRepository(database),
            contactRequestRepository = ContactRequestRepository(database),
            contactPreferencesStore = ContactChatPreferencesStore(context),
        )

        val enqueued = useCase.enqueueContextualPayload(conversation = conversation, payload = "hello chain")
        val row = outbox.getById(enqueued.outboxMessage.id)!!
        // The row is tied to the conversation and the peer and carries the contextual payload
        // type.
        assertEquals(listOf(conversationId, peer.address, ChatSendUseCase.kasiaContextualPayloadType), listOf(row.conversationId, row.peerAddress, row.payloadType))
        // Only the absence of the plaintext is checked, not the format of the ciphertext.
        assertFalse("the plaintext went into the transaction payload", row.payload.contains("hello chain"))
        // localMessageId is nullable; here it must be set and point at a stored message.
        assertNotNull(database.messageDao().getById(enqueued.localMessageId!!))

        // Mistake: a blank message is refused and nothing more is queued.
        try {
            useCase.enqueueContextualPayload(conversation = conversation, payload = "  ")
            fail("a blank message was queued")
        } catch (expected: IllegalArgumentException) {
            // The count of 1 is the first send's row alone, so the refused blank send wrote
            // nothing; this holds only if the outbox table started empty.
            assertEquals(1, database.outboxMessageDao().listOutbox().size)
        }
    }
}
