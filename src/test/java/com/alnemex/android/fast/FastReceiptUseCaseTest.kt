/*
 * Tests FastReceiptUseCase end to end. It stores an inbound Fast text message from a freshly
 * generated peer wallet in the shared database, then marks it read through the use case. It also
 * checks that FastReceiptRetryOutbox is left with nothing to resend, and that a message with the
 * outbound direction gets no receipt.
 */
package com.alnemex.android.fast

import android.content.Context
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.ui.wallet.conversationIdForAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.alnemex.android.wallet.WalletRepository

/**
 * Read receipts as the chat screen sends them for a Fast message. Fast Push is off in this build
 * (no HTTPS broker configured), so the receipt is read locally and nothing is staged for the broker.
 */
@RunWith(RobolectricTestRunner::class)
class FastReceiptUseCaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * AlneMexDatabaseProvider gives the app's database rather than an in-memory one, so rows are
     * written where the app keeps them.
     */
    private val database = AlneMexDatabaseProvider.get(context)
    private val wallets = WalletRepository(context)
    /**
     * The peer is derived from a new mnemonic, so each run uses a different peer address and
     * conversation.
     */
    private val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic())

    @Test
    fun readingAnInboundMessageMarksItReadAndAnOwnMessageGetsNoReceipt() = runBlocking {
        // The local wallet created here is the receiver of the inbound message.
        val me = wallets.createWallet()!!.summary.address
        val conversationId = conversationIdForAddress(peer.address)
        ConversationRepository(database).upsertConversation(conversationId, peer.address)
        // The ciphertext and recipient key hex are never decrypted in this test; the readable text
        // "hi" is passed separately when the message is saved.
        val envelope = FastTextEnvelopePlanner.inlineTextEnvelope(
            senderWallet = peer.address,
            receiverWallet = me,
            routeAlias = ContextualAliasPolicy.canonicalModernRouteAlias(peer.address, me, visiblePush = true)!!,
            encryptedHex = "00",
            recipientPublicKeyHex = "00",
            createdAtMillis = System.currentTimeMillis(),
        )
        val repository = FastMessageRepository(database)
        // saveInboundReceived reports Stored for a message id not seen before.
        assertTrue(repository.saveInboundReceived(conversationId, envelope, "hi") is FastLocalSaveResult.Stored)
        val inbound = repository.getByFastMessageId(envelope.fastMessageId)!!
        val outbox = FastReceiptRetryOutbox(context)
        val receipts = FastReceiptUseCase(localStore = repository, retryStore = outbox)

        // markReadAndAcknowledge returns true when it accepts an inbound message, and the stored
        // row then carries a read time.
        assertTrue(receipts.markReadAndAcknowledge(inbound))
        val read = database.fastMessageDao().getByFastMessageId(envelope.fastMessageId)!!
        assertNotNull(read.readAtMillis)
        // Nothing pending in the retry outbox shows the receipt was not queued for a later send.
        assertFalse(outbox.hasAnyPending())

        // Mistake: a receipt for a message this wallet sent itself is refused.
        assertFalse(receipts.markReadAndAcknowledge(read.copy(direction = FastMessageDirection.Outbound.wireValue)))
    }
}
