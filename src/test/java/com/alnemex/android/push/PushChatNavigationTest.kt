package com.alnemex.android.push

import android.content.Intent
import android.net.Uri
import com.alnemex.android.MainActivity
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.pacedFrames
import com.alnemex.android.ui.wallet.DirectChatDriver
import com.alnemex.android.ui.wallet.conversationIdForAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A tapped chat notification opens the sender's chat at the notified message through MainActivity and the push inbox. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PushChatNavigationTest {
    private val driver = DirectChatDriver()

    @After
    fun stop() = driver.close()

    @Test
    fun aTappedChatNotificationOpensTheSendersChat() = with(driver) {
        val txId = "cd34".repeat(16)
        val now = System.currentTimeMillis()
        val secondTxId = "ef56".repeat(16)
        val bob = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
        runBlocking {
            database.messageDao().insert(MessageEntity(0, conversationId, peer, "gruss per push", "text", "inbound", txId, now - 60_000))
            // Newer messages than a screen holds: the notified one shows only when the chat scrolls to it.
            repeat(60) { database.messageDao().insert(MessageEntity(0, conversationId, peer, "spaeter $it", "text", "inbound", "%064x".format(it), now - 50_000 + it)) }
            database.messageDao().insert(MessageEntity(0, conversationId, peer, "zweiter gruss", "text", "inbound", secondTxId, now - 55_000))
            ConversationRepository(database).upsertConversation(conversationIdForAddress(bob), bob)
            ContactRepository(database).upsertContact(bob, displayName = "Bob", displayNameSource = "manual", connectionKind = ContactConnectionKind.Connected)
        }
        // The Intent that AlneMexNotificationPresenter puts into the notification's PendingIntent.
        val link = Uri.Builder().scheme("alnemex").authority("push").appendQueryParameter("type", "text")
            .appendQueryParameter("tx_id", txId).appendQueryParameter("sender", peer).build()
        val tap = Intent(Intent.ACTION_VIEW, link).setPackage(app.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        pacedFrames()
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        activity = controller.get()
        // The chat with Alice is open at the notified message, over the composer (its counter), and the request is taken.
        waitFor { texts().containsAll(listOf("Alice", "gruss per push", "0/4000")) }
        assertNull(AlneMexPushChatNavigationInbox.requests.value)
        // Settled there, not at the newest message.
        repeat(60) { frames() }
        assertTrue("gruss per push" in texts() && "spaeter 59" !in texts())
        // A draft typed for Bob stays behind when the next notification opens Alice's chat, as a chat picked from the list does.
        activity.onBackPressedDispatcher.onBackPressed()
        click("Bob")
        type("nur fuer bob")
        waitFor { "12/4000" in texts() }
        controller.newIntent(Intent(tap).setData(link.buildUpon().clearQuery().appendQueryParameter("type", "text")
            .appendQueryParameter("tx_id", secondTxId).appendQueryParameter("sender", peer).build()))
        waitFor { "zweiter gruss" in texts() && AlneMexPushChatNavigationInbox.requests.value == null }
        repeat(10) { frames() }
        assertTrue("0/4000" in texts())
    }
}
