package com.alnemex.android.ui.wallet

import com.alnemex.android.R
import com.alnemex.android.chat.ContextualChatSyncer
import com.alnemex.android.i18n.alnemexText
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A peer's handshake on the chain comes in by a sync as an open request; accepted, its answer goes to the node and the request stays accepted through a pass for that peer and later syncs. Through MainActivity with a stored wallet. */
@RunWith(RobolectricTestRunner::class)
class HandshakeRequestJobTest {
    private val host = RequestsTabDriver()

    @After
    fun stop() = host.close()

    @Test
    fun anAcceptedHandshakeRequestStaysAcceptedAfterASync() = with(host) {
        val own = wallet()
        val peer = peer()
        peerHandshake(peer, own)
        start()
        sync()
        click(activity.getString(R.string.tab_requests))
        click(alnemexText("Offene Anfragen"))
        click(alnemexText("Annehmen"))
        waitFor { standIns.ledger.accepted().size == 2 }
        val answer = standIns.ledger.accepted().last()
        assertEquals(own.address to peer.address, answer.sender to answer.outputAddresses.first { it != own.address })
        // The answer's local row takes the transaction id that the node gave it.
        waitFor { runBlocking { database.messageDao().getByTxId(answer.id) }?.payloadType == "alnemex/handshake" }
        fun request() = runBlocking { requests.listForPeer(peer.address) }.single()
        // The request takes the answer's id with no sync, so a pass for that peer, as the catch-up runs it, keeps it accepted.
        waitFor { request().responseTxId == answer.id }
        val pass = CompletableFuture.supplyAsync { runBlocking { ContextualChatSyncer(database, repository, app).checkContactNow(own.address, peer.address) } }
        waitFor { pass.isDone }
        pass.get()
        assertEquals("accepted" to answer.id, request().let { it.status to it.responseTxId })
        click(activity.getString(R.string.tab_chats))
        click(texts().first { it.contains("...") && peer.address.endsWith(it.substringAfter("...")) })
        waitFor { alnemexText("Handshake gesendet") in texts() }
        assertTrue(texts().none { it == alnemexText("Annehmen") || it == alnemexText("Ablehnen") })
        activity.onBackPressedDispatcher.onBackPressed()
        sync()
        sync()
        assertEquals("accepted" to answer.id, request().let { it.status to it.responseTxId })
        click(activity.getString(R.string.tab_requests))
        click(alnemexText("Offene Anfragen"))
        waitFor { alnemexText("Keine offenen Kontaktanfragen.") in texts() }
        assertTrue(alnemexText("Annehmen") !in texts())
    }
}
