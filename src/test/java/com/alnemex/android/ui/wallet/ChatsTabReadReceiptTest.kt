/*
 * Opens Alice's chat through MainActivity with one stored inbound message and checks that showing
 * it clears the unread count, stores a read marker and queues a read receipt in the outbox. The
 * `init` block runs after the property initializers above it, so `standIns` is started before the
 * wallet, the conversation, the contact and the message are written. `find` lays the screen out
 * and searches its semantics tree between `frames`, and `click` acts on its result.
 */
package com.alnemex.android.ui.wallet

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickNearest
import com.alnemex.android.semanticsRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.findNode
import com.alnemex.android.pacedFrames
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import com.alnemex.android.push.AlneMexNotificationSettingsStore
import com.alnemex.android.push.AlneMexReadReceiptMode
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * An incoming message shown in its open chat through MainActivity: it is marked read (the chat's
 * unread count falls to zero) and, with receipts by push and chain, its read receipt is queued in
 * the chain outbox.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChatsTabReadReceiptTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIns = startStandIns(context)
    private val database = AlneMexDatabaseProvider.get(context)
    private val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
    private val conversationId = conversationIdForAddress(peer)
    /**
     * A fixed 64-character id, so the inserted message and the receipt's target can be matched
     * exactly.
     */
    private val txId = "ab".repeat(32)

    init {
        runBlocking {
            WalletRepository(context).createWallet(CoreNetwork.Testnet)!!
            ConversationRepository(database).upsertConversation(conversationId, peer)
            ContactRepository(database).upsertContact(peer, displayName = "Alice", displayNameSource = "manual", connectionKind = ContactConnectionKind.Connected)
            MessageRepository(database).insertMessage(conversationId, peer, "Hallo von Alice", "user", "inbound", txId)
        }
    }

    @After
    fun stop() = standIns.close()

    @Test
    fun aShownIncomingMessageIsMarkedReadAndItsReceiptIsQueued() {
        val settings = AlneMexNotificationSettingsStore(context)
        // Saved before the activity is built, so the opened chat sends receipts both by push and
        // on chain.
        settings.save(settings.load().copy(readReceiptMode = AlneMexReadReceiptMode.PushAndOnChain))
        pacedFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity, activity.getString(R.string.tab_chats))
        // Before the chat opens, the one inbound message counts as unread.
        assertEquals(1, unreadCount())
        click(activity, "Alice")
        // Waits up to 500 rounds for the outbox to fill, the sign that the receipt was queued; the
        // assertions below then check the read state.
        repeat(500) { if (runBlocking { database.outboxMessageDao().listOutbox() }.isEmpty()) frames() }

        assertEquals(0, unreadCount())
        val messages = runBlocking { MessageRepository(database).observeRecentMessages(conversationId).first() }
        // A read marker must exist for the inbound message's row id, which is found by its tx id.
        assertNotNull(runBlocking { database.readMarkerDao().get(conversationId, messages.single { it.txId == txId }.id) })
        assertEquals(conversationId, runBlocking { database.outboxMessageDao().listOutbox() }.single().conversationId)
        // `single` on outbound rows expects the receipt to be the only outbound message, so its
        // payload must parse as a read receipt that targets `txId`.
        val receipt = AlneMexChatPayload.parse(messages.single { it.direction == "outbound" }.payload)
        assertEquals(AlneMexReadReceiptPayload.type, receipt.type)
        assertEquals(txId, receipt.targetTxId)
    }

    /**
     * Reads the first emission of the overview rows; `single` fails if this conversation has no
     * row or more than one.
     */
    private fun unreadCount(): Int =
        runBlocking { database.chatOverviewDao().observeRows().first() }.single { it.conversationId == conversationId }.unreadInboundCount

    private fun frames() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun find(activity: MainActivity, match: (SemanticsNode) -> Boolean): SemanticsNode? {
        // Each of up to 500 looks first idles the main looper so the layout is current, then
        // searches; on a miss `frames` waits 20 ms before the next look.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            semanticsRoot(activity.window.decorView)
                ?.let { findNode(it, match) }?.let { return it }
            frames()
        }
        return null
    }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun click(activity: MainActivity, text: String) {
        // A missed node becomes an IllegalArgumentException naming the text; one frame after the
        // click lets the UI react.
        clickNearest(requireNotNull(find(activity) { text in it.labels() }) { "no $text shown" })
        frames()
    }
}
