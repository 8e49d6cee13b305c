/*
 * Tests FastTextSendUseCase sending inline text through FastPushClient to a loopback broker. The
 * stub broker reads the body it was sent and echoes back its fast_message_id. The test checks that
 * the plaintext never appears in the request, that the message lands in the local Fast timeline as
 * outbound with its readable preview, and that a blank message is refused before any request.
 */
package com.alnemex.android.fast

import android.content.Context
import com.alnemex.android.LocalJsonServer
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.ui.wallet.conversationIdForAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.alnemex.android.wallet.WalletRepository

@RunWith(RobolectricTestRunner::class)
class FastTextSendUseCaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val database = AlneMexDatabaseProvider.get(context)
    private val wallets = WalletRepository(context)
    private val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic())

    @Test
    fun textGoesToTheBrokerEncryptedAndStaysInTheFastTimeline() = runBlocking {
        // The result is discarded; the call only makes sure a sending wallet exists.
        wallets.createWallet()!!
        val conversationId = conversationIdForAddress(peer.address)
        ConversationRepository(database).upsertConversation(conversationId, peer.address)
        // The peer is stored as a connected contact before sending.
        ContactRepository(database).upsertContact(peer.address, connectionKind = ContactConnectionKind.Connected)
        val conversation = database.conversationDao().get(conversationId)!!
        // lateinit lets the handler lambda read the requests of the server it belongs to. The
        // handler sees its own request as the last entry.
        lateinit var server: LocalJsonServer
        server = LocalJsonServer { _, _ ->
            // The broker echoes the message id it was handed.
            val sent = JSONObject(server.requests.last().substringAfter(' ').substringAfter(' '))
            200 to """{"ok":true,"accepted":true,"fast_message_id":"${sent.getString("fast_message_id")}","target_count":1,"delivery_mode":"fcm"}"""
        }
        server.use {
            val useCase = FastTextSendUseCase(
                wallets, database,
                transport = FastPushClient(baseUrl = server.baseUrl, sharedToken = "t", retryDelaysMillis = listOf(0L)),
                fastEnabled = { true },
            )
            val result = useCase.sendInlineText(conversation, "hello fast")
            // RemoteDurable is the result when the broker accepts the message; its fastMessageId
            // must appear in the request.
            assertTrue(result is FastSendResult.RemoteDurable)
            val request = server.requests.single()
            assertTrue(request.startsWith("POST /v1/fast-push/send"))
            assertFalse("the plaintext left the device", request.contains("hello fast"))
            assertTrue(request.contains(result.fastMessageId))
            // The local row keeps the readable text as localPreviewText, while the wire request
            // carries only ciphertext.
            val stored = FastMessageRepository(database).listMessages(conversationId).single()
            assertEquals(listOf("outbound", "hello fast"), listOf(stored.direction, stored.localPreviewText))

            // Mistake: a blank message is refused before anything is sent.
            try {
                useCase.sendInlineText(conversation, "   ")
                fail("a blank message was sent")
            } catch (expected: IllegalArgumentException) {
                // Still one request: the blank text threw IllegalArgumentException before anything
                // was sent.
                assertEquals(1, server.requests.size)
            }
        }
    }
}
