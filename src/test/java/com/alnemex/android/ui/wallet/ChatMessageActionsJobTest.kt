package com.alnemex.android.ui.wallet

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alnemex.android.LocalJsonServer
import com.alnemex.android.R
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.ContactCompatibilityOverride
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayload
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A link's preview and the action menu of a stored chat's messages: copy, open in the explorer, reply (refused with its notice in a Kasia-compatible
 * chat, sent to the node with the quoted transaction otherwise; a Fast message quoted by its Fast id), delete for everyone (broadcast to the node), a reaction (no pending row once sent) and delete for me.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChatMessageActionsJobTest {
    private val driver = DirectChatDriver()
    private val sentTxId = "ab12".repeat(16)
    private val receivedTxId = "cd34".repeat(16)
    private val fastId = "fast:peer:me:1"

    @After
    fun stop() = driver.close()

    @Test
    fun storedMessagesAreCopiedOpenedRepliedToAndDeleted() = with(driver) {
        val messages = database.messageDao()
        val now = System.currentTimeMillis()
        runBlocking {
            messages.insert(MessageEntity(0, conversationId, wallet.address, "hallo welt", "text", "outbound", sentTxId, now - 120_000))
            messages.insert(MessageEntity(0, conversationId, peer, "gruss zurueck", "text", "inbound", receivedTxId, now - 60_000))
        }
        FastSendRoutePreferenceStore(app).save(peer, FastSendRouteMode.Chain)
        // A reply needs the modern route: a Kasia-compatible chat refuses it with its notice.
        ContactChatPreferencesStore(app).saveCompatibilityOverride(peer, ContactCompatibilityOverride.Kasia)
        val page = LocalJsonServer { _, path -> if (path == "/seite") 200 to "<html><head><meta property=\"og:title\" content=\"Kaspa Seite\"></head></html>" else 404 to "" }
        runBlocking {
            messages.insert(MessageEntity(0, conversationId, peer, "schau ${page.baseUrl}/seite", "text", "inbound", "ef56".repeat(16), now - 30_000))
            database.fastMessageDao().upsert(
                FastMessageEntity(
                    fastMessageId = fastId, conversationId = conversationId, senderAddress = peer, receiverAddress = wallet.address,
                    direction = "inbound", payloadKind = "text", deliveryKind = "fast", encryptedEnvelope = "{}", localPreviewText = "schnell hallo",
                    envelopeRef = null, routeAlias = null, status = "received", createdAtMillis = now - 20_000, expiresAtMillis = null,
                    receivedAtMillis = now - 20_000, readAtMillis = null,
                ),
            )
        }
        openChat()
        // The link's page gives the bubble its preview.
        await { "Kaspa Seite" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
        page.close()

        longPress("hallo welt")
        click(alnemexText("Kopieren"))
        // The copy reads the stored message first, off the main thread.
        waitFor { activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text == "hallo welt" }

        longPress("hallo welt")
        click(alnemexText("Im Explorer oeffnen"))
        assertEquals("https://explorer.kaspa.org/txs/$sentTxId", shadowOf(app).nextStartedActivity.dataString)

        longPress("hallo welt")
        click(alnemexText("Antwort erstellen"))
        type("die antwort")
        click(alnemexText("Senden"))
        waitFor { app.getString(R.string.chat_issue_casia_payload_body) in texts() }
        ContactChatPreferencesStore(app).saveCompatibilityOverride(peer, ContactCompatibilityOverride.AlneMex)
        click(alnemexText("Senden"))
        waitFor { standIns.ledger.accepted().size == 1 }
        val reply = runBlocking { messages.listRecentMessagesAcrossConversations(10) }
            .map { AlneMexChatPayload.parse(it.payload) }.single { it.displayText == "die antwort" }
        assertEquals(sentTxId, reply.targetTxId)

        // A Fast message is quoted by its Fast id.
        longPress("schnell hallo")
        click(alnemexText("Antwort erstellen"))
        type("auf schnell")
        click(alnemexText("Senden"))
        waitFor { standIns.ledger.accepted().size == 2 }
        val fastReply = runBlocking { messages.listRecentMessagesAcrossConversations(10) }
            .map { AlneMexChatPayload.parse(it.payload) }.single { it.displayText == "auf schnell" }
        assertEquals(fastId, fastReply.targetTxId)

        longPress("hallo welt")
        click(alnemexText("Fuer alle loeschen"))
        waitFor { standIns.ledger.accepted().size == 3 }
        assertEquals(wallet.address, standIns.ledger.accepted()[2].sender)

        // A reaction shows on its message; once the node took it, no pending row is left for it.
        longPress("gruss zurueck")
        click(alnemexText("Reaktion hinzufuegen"))
        click("\uD83D\uDC4D")
        waitFor { standIns.ledger.accepted().size == 4 && runBlocking { database.outboxMessageDao().listOutbox() }.maxBy { it.createdAtMillis }.status == "submitted" }
        waitFor { "\uD83D\uDC4D" in texts() }
        repeat(10) { frames() }
        assertFalse(alnemexText("Nachricht wird verschluesselt ueber Kaspa verschickt.") in texts())

        longPress("gruss zurueck")
        click(alnemexText("Fuer mich loeschen"))
        waitFor { runBlocking { messages.getByTxId(receivedTxId) } == null }
    }
}
