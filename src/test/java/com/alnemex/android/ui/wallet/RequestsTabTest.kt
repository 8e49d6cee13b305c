package com.alnemex.android.ui.wallet

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.shownTexts
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The request cards' decline and remove (a fast-origin decline refused, an answered request removed), the own register entry published, and a handshake accepted in its chat. Through MainActivity with a stored wallet. */
@RunWith(RobolectricTestRunner::class)
class RequestsTabTest {
    private val host = RequestsTabDriver()

    @After
    fun stop() = host.close()

    @Test
    fun aFastDeclineIsRefusedAnAnsweredRequestIsRemovedTheRegisterEntryPublishedAndAHandshakeAcceptedInItsChat() = with(host) {
        val own = wallet()
        runBlocking {
            requests.upsert(request("req-open", "kaspa:qalice", own.address, "Alice", "pending", "fast_open"))
            requests.upsert(request("req-done", "kaspa:qbob", own.address, "Bob", "rejected"))
        }
        start()
        awaitShown("1 " + alnemexText("offen") + " · 0 " + alnemexText("gesendet"))
        click(alnemexText("Offene Anfragen"))
        // Fast Push is off in this build, so the fast-origin decline is refused and the request stays open.
        click(alnemexText("Ablehnen"))
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(alnemexText("Anfrage konnte nicht abgelehnt werden."), ShadowToast.getTextOfLatestToast())
        assertEquals("pending", runBlocking { requests.get("req-open") }?.status)
        click(alnemexText("Verlauf"))
        waitFor { "Bob" in texts() && "Alice" !in texts() }
        click(alnemexText("Entfernen"))
        waitFor { "Bob" !in texts() }
        assertEquals(null, runBlocking { requests.get("req-done") })

        // The own register entry goes on chain and shows as findable.
        click(alnemexText("Mich auffindbar machen"))
        val name = await { it.config.getOrNull(SemanticsActions.SetText) != null && alnemexText("Name") in shownTexts(it) }
        name.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Carol"))
        click(alnemexText("Auffindbar machen"))
        waitFor { alnemexText("Auffindbar") + " · Carol" in texts() }
        assertTrue(standIns.ledger.accepted().any { it.sender.equals(own.address, ignoreCase = true) })

        // A peer's handshake shown in its chat is accepted there.
        val dora = peer().address
        val txId = "cd".repeat(32)
        standIns.ledger.fund(own.address, 50_000_000L)
        runBlocking {
            ConversationRepository(database).upsertConversation(conversationIdForAddress(dora), dora, alias = "Dora")
            requests.upsert(request("req-chat", dora, own.address, "Dora", "pending", txId))
            MessageRepository(database).insertMessage(conversationIdForAddress(dora), dora, "{}", "handshake", "inbound", txId)
        }
        click(activity.getString(R.string.tab_chats))
        click("Dora")
        awaitShown(alnemexText("Handshake-Anfrage"))
        click(alnemexText("Annehmen"))
        waitFor { runBlocking { requests.get("req-chat") }?.status == "accepted" }
    }
}
