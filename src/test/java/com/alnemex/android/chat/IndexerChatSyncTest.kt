/*
 * Checks IndexerChatClient against a LocalJsonServer with canned answers. It covers how
 * fetchWalletSnapshot sorts handshake and payment lists by direction, that any one failing request
 * fails the whole snapshot, and how the recent-response provider finds a peer's latest send time.
 * It also checks when FastContactInviteControlPolicy expects an inbound invite response. Both
 * addresses come from fixed 32-byte keys, so every run uses the same pair.
 */
package com.alnemex.android.chat

import com.alnemex.android.LocalJsonServer
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.protocol.ContactRequestResponsePayload
import com.alnemex.android.wallet.KaspaAddress
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class IndexerChatSyncTest {
    private val wallet = KaspaAddress.fromPublicKey(ByteArray(32) { 1 })
    private val peer = KaspaAddress.fromPublicKey(ByteArray(32) { 2 })

    /**
     * Canned answers by path. The second by-receiver handshake has an empty tx_id and no
     * block_time, so the snapshot is expected to drop it. Unknown paths get a 404.
     */
    private fun answers(path: String): Pair<Int, String> = when (path) {
        "/handshakes/by-receiver" -> 200 to """[{"tx_id":"h1","sender":"$peer","receiver":"$wallet","block_time":100},{"tx_id":"","sender":"x","receiver":"y"}]"""
        "/handshakes/by-sender" -> 200 to """[{"tx_id":"h2","sender":"$wallet","receiver":"$peer","block_time":300}]"""
        "/payments/by-receiver" -> 200 to "[]"
        "/payments/by-sender" -> 200 to """[{"tx_id":"p1","receiver":"$peer","amount":5,"block_time":200}]"""
        else -> 404 to "[]"
    }

    @Test
    fun walletSnapshotSortsEachListIntoItsSideAndSkipsIncompleteRows() = runBlocking {
        LocalJsonServer { _, path -> answers(path) }.use { server ->
            val snapshot = IndexerChatClient(server.baseUrl).fetchWalletSnapshot(wallet)
            // h1 is kept and the incomplete row is dropped.
            assertEquals(listOf("h1"), snapshot.incomingHandshakes.map { it.txId })
            assertEquals(listOf("h2"), snapshot.outgoingHandshakes.map { it.txId })
            assertEquals(listOf("p1"), snapshot.outgoingPayments.map { it.txId })
            // totalItems counts the three kept rows across all lists (h1, h2 and p1); the empty
            // payments-by-receiver list adds nothing.
            assertEquals(3, snapshot.totalItems)
        }
    }

    @Test
    fun oneFailingIndexerRequestFailsTheWholeSnapshot() = runBlocking {
        // Only payments/by-sender fails while the other three paths answer normally, yet the whole
        // call throws.
        LocalJsonServer { _, path -> if (path == "/payments/by-sender") 500 to "down" else answers(path) }.use { server ->
            try {
                IndexerChatClient(server.baseUrl).fetchWalletSnapshot(wallet)
                fail("a partial snapshot came back")
            } catch (expected: IOException) {
                // The IOException message names the HTTP status.
                assertTrue(expected.message!!.contains("HTTP 500"))
            }
        }
    }

    @Test
    fun recentResponseIsThePeersNewestSendAndZeroWhenTheIndexerFails() = runBlocking {
        val message = OutboxMessageEntity(conversationId = "c", peerAddress = peer, payload = "p", payloadType = "kasia/contextual-v1", status = "pending", createdAtMillis = 1L)
        // Inside, the primary source returns null, so the indexer-backed fallback supplies the
        // time.
        LocalJsonServer { _, path -> answers(path) }.use { server ->
            val provider = recentResponseAtFromDataSource(
                DelegatingAlneMexRecentResponseDataSource(primary = { null }, fallback = IndexerContextualOutboxRecentResponseProvider(IndexerChatClient(server.baseUrl)))
            )
            // The peer's own sends are the "by-sender" rows of its snapshot: 300 and 200.
            assertEquals(300L, provider(message))
        }
        // Every request fails with 500 here. The provider then yields 0 instead of throwing,
        // unlike fetchWalletSnapshot.
        LocalJsonServer { _, _ -> 500 to "down" }.use { server ->
            val provider = recentResponseAtFromDataSource(IndexerContextualOutboxRecentResponseProvider(IndexerChatClient(server.baseUrl)))
            assertEquals(0L, provider(message))
        }
    }

    @Test
    fun fastInviteResponseNeedsAnOutgoingRequestToThePeer() {
        val response = ContactRequestResponsePayload(requestKey = "rk1", requesterAddress = wallet, responderAddress = peer, status = "accepted", respondedAtMillis = 1L)
        fun request(direction: String) = ContactRequestEntity(
            requestKey = "rk1", peerAddress = peer, requesterAddress = wallet, targetAddress = peer, knsDomain = null,
            displayName = "", bio = null, direction = direction, status = "pending", requestTxId = null,
            requestBlockTimeMillis = 0L, responseTxId = null, responseBlockTimeMillis = null, updatedAtMillis = 0L,
            isProvisional = false, verificationDeadlineMillis = null,
        )
        // A stored outgoing request with the response's key makes the response expected; an
        // incoming request or no request does not.
        assertTrue(FastContactInviteControlPolicy.isExpectedInbound(response, wallet, peer, listOf(request("outgoing"))))
        assertFalse(FastContactInviteControlPolicy.isExpectedInbound(response, wallet, peer, listOf(request("incoming"))))
        assertFalse(FastContactInviteControlPolicy.isExpectedInbound(response, wallet, peer, emptyList()))
    }
}
