package com.alnemex.android.ui.wallet

import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.db.SentReadReceiptTransport
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.findNode
import com.alnemex.android.pacedFrames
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * An incoming message shown in its open chat through MainActivity: it is marked read (the chat's
 * unread count falls to zero) and, with receipts by push and chain, its read receipt goes into the
 * chain outbox and is broadcast to the node.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChatsTabReadReceiptTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIns = startStandIns(context)
    private val database = AlneMexDatabaseProvider.get(context)
    private val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
    private val conversationId = conversationIdForAddress(peer)
    private val txId = "ab".repeat(32)
    private val wallet = runBlocking {
        val created = WalletRepository(context).createWallet(CoreNetwork.Testnet)!!.summary
        ConversationRepository(database).upsertConversation(conversationId, peer)
        ContactRepository(database).upsertContact(peer, displayName = "Alice", displayNameSource = "manual", connectionKind = ContactConnectionKind.Connected)
        MessageRepository(database).insertMessage(conversationId, peer, "Hallo von Alice", "user", "inbound", txId)
        created
    }

    @After
    fun stop() = standIns.close()

    @Test
    fun aShownIncomingMessageIsMarkedReadAndItsReceiptGoesToTheNode() {
        standIns.ledger.fund(wallet.address, 50_000_000L)
        val settings = AlneMexNotificationSettingsStore(context)
        settings.save(settings.load().copy(readReceiptMode = AlneMexReadReceiptMode.PushAndOnChain))
        pacedFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity, activity.getString(R.string.tab_chats))
        assertEquals(1, unreadCount())
        click(activity, "Alice")
        requireNotNull(find(activity) { "Hallo von Alice" in it.labels() }) { "the message is not shown" }
        repeat(500) { if (standIns.ledger.accepted().isEmpty()) frames() }

        assertEquals(0, unreadCount())
        val message = runBlocking { MessageRepository(database).observeRecentMessages(conversationId).first() }.single()
        assertNotNull(runBlocking { database.readMarkerDao().get(conversationId, message.id) })
        assertEquals(wallet.address, standIns.ledger.accepted().single().sender)
        val sent = SentReadReceiptRepository(SyncStateRepository(database))
        repeat(200) { if (runBlocking { !sent.hasSent(txId, "read", SentReadReceiptTransport.OnChain) }) frames() }
        assertTrue(runBlocking { sent.hasSent(txId, "read", SentReadReceiptTransport.OnChain) })
    }

    private fun unreadCount(): Int =
        runBlocking { database.chatOverviewDao().observeRows().first() }.single { it.conversationId == conversationId }.unreadInboundCount

    private fun frames() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun find(activity: MainActivity, match: (SemanticsNode) -> Boolean): SemanticsNode? {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            runCatching { composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode }.getOrNull()
                ?.let { findNode(it, match) }?.let { return it }
            frames()
        }
        return null
    }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun click(activity: MainActivity, text: String) {
        clickNearest(requireNotNull(find(activity) { text in it.labels() }) { "no $text shown" })
        frames()
    }
}
