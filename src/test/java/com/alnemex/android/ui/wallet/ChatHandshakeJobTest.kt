/*
 * Drives an address-only contact's chat through its handshake offer. The driver's stored contact
 * for peer is rewritten to AddressOnly before any screen opens. The test then declines the offer
 * once, reopens the chat and accepts it. The decline is checked by the ledger staying empty. The
 * accept is checked by the single accepted transaction's sender, the amount it pays to peer and
 * the payload type of the outbox row.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An address-only contact's chat offers the Kasia handshake: declined it sends nothing, accepted it reaches the node and shows as sent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChatHandshakeJobTest {
    /**
     * The stored contact is read and upserted again with only connectionKind changed, so the name
     * "Alice" that the list shows stays; get(peer)!! needs the driver to have stored that contact
     * already.
     */
    private val driver = DirectChatDriver().apply {
        runBlocking { database.contactDao().run { upsert(get(peer)!!.copy(connectionKind = ContactConnectionKind.AddressOnly)) } }
    }

    @After
    fun stop() = driver.close()

    @Test
    fun anAddressOnlyChatOffersTheHandshakeAndSendsItToThePeer() = with(driver) {
        openChat()
        // Declining must remove the send button and put nothing on the ledger.
        click(alnemexText("Ablehnen"))
        assertTrue(alnemexText("Handshake senden") !in texts())
        assertTrue(standIns.ledger.accepted().isEmpty())

        // Leaving and reopening the chat shows the offer again, which the following click on
        // "Handshake senden" relies on.
        click(alnemexText("Zurueck"))
        click("Alice")
        click(alnemexText("Handshake senden"))
        waitFor { standIns.ledger.accepted().isNotEmpty() }
        // The chat shows the sent handshake from its stored local row.
        waitFor { alnemexText("Handshake gesendet") in texts() }

        val tx = standIns.ledger.accepted().single()
        assertEquals(wallet.address, tx.sender)
        // Only outputs whose address is peer are kept, so outputs to other addresses are ignored;
        // exactly one such output must carry handshakeAmountSompi.
        assertEquals(listOf(ChatSendUseCase.handshakeAmountSompi.toLong()), tx.outputAddresses.indices.filter { tx.outputAddresses[it] == peer }.map { tx.tx.outputs[it].amount })
        assertEquals(listOf("kasia/handshake-v1"), runBlocking { database.outboxMessageDao().listOutbox() }.map { it.payloadType })
    }
}
