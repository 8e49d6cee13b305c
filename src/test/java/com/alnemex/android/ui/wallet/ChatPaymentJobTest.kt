package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageRepository
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The in-chat payment dialog pays the contact: the typed amount goes out to the node stand-in, and the payment stays in the chat, shown as sent and once after a sync. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChatPaymentJobTest {
    private val driver = DirectChatDriver()

    @After
    fun stop() = driver.close()

    @Test
    fun aPaymentFromTheChatReachesTheNode() = with(driver) {
        openChat()
        click(alnemexText("KAS senden"))
        type("0.25", alnemexText("Betrag"))
        type("Kaffee", alnemexText("Notiz"))
        click(alnemexText("Senden"))
        waitFor { standIns.ledger.accepted().isNotEmpty() }

        val tx = standIns.ledger.accepted().single()
        assertEquals(wallet.address, tx.sender)
        assertEquals(listOf(25_000_000L), tx.outputAddresses.indices.filter { tx.outputAddresses[it] == peer }.map { tx.tx.outputs[it].amount })
        // The chat shows the payment from its stored local row, which outlasts the broadcast.
        waitFor { runBlocking { database.outboxMessageDao().listOutbox() }.singleOrNull()?.status == "submitted" }
        waitFor { texts().any { "0.25 KAS" in it && "Kaffee" in it } }
        fun rows() = runBlocking { MessageRepository(database).observeMessages(conversationId).first() }
        assertEquals("outbound" to "alnemex/payment", rows().single().let { it.direction to it.payloadType })
        // The row takes the broadcast's transaction id: shown as sent, and once after a sync.
        val sent = "${alnemexText("Zahlung")} ${alnemexText("gesendet")}"
        waitFor { sent in texts() }
        click(alnemexText("Zurueck"))
        click(alnemexText("Synchronisieren"))
        val synced = alnemexText("Chat-Sync: %d Kontakte, %d Eintraege gelesen, %d neu.").substringBefore("%")
        waitFor { texts().any { it.startsWith(synced) } }
        click("Alice")
        waitFor { sent in texts() }
        assertEquals(1, texts().count { "0.25 KAS" in it && "Kaffee" in it })
        assertEquals(listOf(tx.id), rows().map { it.txId })
    }
}
