/*
 * Checks that ContextualChatSyncer.syncPeer fetches a peer's messages from an indexer and stores
 * those it can decrypt as inbound chat messages. A row sealed for a different key is skipped. One
 * LocalJsonServer serves both the indexer client and the probe client. It returns the two
 * encrypted rows only for the by-sender query naming the peer and an empty list for every other
 * request.
 */
package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.LocalJsonServer
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.protocol.AlneMexPayloadCodec
import com.alnemex.android.protocol.Hex
import com.alnemex.android.ui.wallet.conversationIdForAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.alnemex.android.wallet.WalletRepository

@RunWith(RobolectricTestRunner::class)
class ContextualChatSyncerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val database = AlneMexDatabaseProvider.get(context)
    private val wallets = WalletRepository(context)
    private val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic())
    /**
     * These two 64-character strings are the tx ids of the two rows, so each message can be looked
     * up after the sync.
     */
    private val readable = "a".repeat(64)
    private val unreadable = "b".repeat(64)

    /**
     * Builds one indexer row: the text goes through the payload codec, is encrypted for the given
     * public key, and the bytes of the base64 ciphertext are hex-encoded into message_payload. The
     * stored payload later equals the original text, which shows the syncer undoes all of these
     * layers.
     */
    private fun row(txId: String, recipientPublicKeyHex: String, text: String) = JSONObject()
        .put("tx_id", txId)
        .put("sender", peer.address)
        .put("alias", "00")
        .put("block_time", System.currentTimeMillis())
        .put("message_payload", Hex.encode(NativeAlneMexCore.encryptKasiaUtf8(recipientPublicKeyHex, AlneMexPayloadCodec.encodeIfNeeded(text)).encryptedBase64.toByteArray()))

    @Test
    fun peersIndexedMessageIsDecryptedIntoTheChatAndOneForAnotherKeyIsSkipped() = runBlocking {
        val me = wallets.createWallet()!!
        val myPublicKeyHex = NativeAlneMexCore.deriveWalletMaterial(me.mnemonic).publicKeyHex
        val conversationId = conversationIdForAddress(peer.address)
        ConversationRepository(database).upsertConversation(conversationId, peer.address)
        ContactRepository(database).upsertContact(peer.address, connectionKind = ContactConnectionKind.Connected)
        // Mistake: the second message was sealed for the peer's own key, so this wallet cannot read it.
        val messages = JSONArray().put(row(readable, myPublicKeyHex, "hello from chain")).put(row(unreadable, peer.publicKeyHex, "not for you"))
        // lateinit lets the handler read server.queries, which exists only once the constructor
        // has returned; requests arrive only after the assignment.
        lateinit var server: LocalJsonServer
        server = LocalJsonServer { _, path ->
            val fromPeer = server.queries.last().contains("address=${peer.address}")
            if (path == "/contextual-messages/by-sender" && fromPeer) 200 to messages.toString() else 200 to "[]"
        }
        server.use {
            val syncer = ContextualChatSyncer(
                database, wallets, context,
                indexerClient = IndexerChatClient(server.baseUrl),
                kaspaProbeClient = KaspaContextualTxProbeClient(server.baseUrl),
            )
            // The sync runs with the wallet as reloaded from storage, for this one peer.
            val result = syncer.syncPeer(wallets.loadStoredWallet()!!, peer.address)
            // inserted is 1 because the row sealed for the peer's own key is not counted.
            assertEquals(1, result.inserted)
            val stored = database.messageDao().getByTxId(readable)!!
            assertEquals(listOf(conversationId, peer.address, "inbound", "hello from chain"), listOf(stored.conversationId, stored.senderAddress, stored.direction, stored.payload))
            assertNull(database.messageDao().getByTxId(unreadable))
        }
    }
}
