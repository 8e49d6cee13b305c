package com.alnemex.android.ui.wallet

import android.content.ClipboardManager
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayload
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A sent text's action menu in the chat: copy, open in the explorer, reply, delete for everyone
 * (broadcast to the node) and delete for me.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChatMessageActionsJobTest {
    private val driver = DirectChatDriver()

    @After
    fun stop() = driver.close()

    @Test
    fun aSentTextIsCopiedOpenedRepliedToAndDeleted() = with(driver) {
        FastSendRoutePreferenceStore(app).save(peer, FastSendRouteMode.Chain)
        openChat()
        type("hallo welt")
        click(alnemexText("Senden"))
        waitFor { standIns.ledger.accepted().size == 1 }
        val txId = standIns.ledger.accepted().single().id
        val messages = database.messageDao()
        // The sent text takes its transaction id from the indexer's view of the chain.
        click(alnemexText("Zurueck"))
        click(alnemexText("Synchronisieren"))
        runCatching { waitFor { runBlocking { messages.getByTxId(txId) } != null } }.onFailure {
            println("DEBUG messages: " + runBlocking { messages.listRecentMessagesAcrossConversations(20) }.map { "${it.txId} ${it.direction} ${it.payload}" })
            throw it
        }
        click("Alice")

        longPress("hallo welt")
        click(alnemexText("Kopieren"))
        assertEquals("hallo welt", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        longPress("hallo welt")
        click(alnemexText("Im Explorer oeffnen"))
        assertEquals("https://explorer.kaspa.org/txs/$txId", shadowOf(app).nextStartedActivity.dataString)

        longPress("hallo welt")
        click(alnemexText("Antwort erstellen"))
        type("die antwort")
        click(alnemexText("Senden"))
        waitFor { standIns.ledger.accepted().size == 2 }
        val replyTxId = standIns.ledger.accepted()[1].id
        waitFor { runBlocking { messages.getByTxId(replyTxId) } != null }
        assertEquals(txId, AlneMexChatPayload.parse(runBlocking { messages.getByTxId(replyTxId) }!!.payload).targetTxId)

        longPress("hallo welt")
        click(alnemexText("Fuer alle loeschen"))
        waitFor { standIns.ledger.accepted().size == 3 }
        assertTrue(standIns.ledger.accepted()[2].outputAddresses.contains(peer))

        longPress("die antwort")
        click(alnemexText("Fuer mich loeschen"))
        waitFor { runBlocking { messages.getByTxId(replyTxId) } == null }
        assertNull(runBlocking { messages.getByTxId(replyTxId) })
    }
}
