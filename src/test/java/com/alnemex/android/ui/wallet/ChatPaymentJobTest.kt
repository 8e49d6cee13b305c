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

/** The in-chat payment dialog pays the contact: the typed amount goes out to the node stand-in and the payment stays in the chat. */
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
        val row = runBlocking { MessageRepository(database).observeMessages(conversationId).first() }.single()
        assertEquals("outbound" to "alnemex/payment", row.direction to row.payloadType)
    }
}
