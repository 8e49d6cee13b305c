package com.alnemex.android.ui.wallet

import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.pacedFrames
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.profile.AlneMexRemoteProfileAvatar
import org.robolectric.Robolectric
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A contact's avatar in her row and her chat's header, a stored chat opened at its newest row under its header, its older rows read at the top, its row in the list (identity line), its days, a swipe on a
 * bubble that quotes it for a reply, a tapped quote that scrolls to its message, and a drag from the left edge (or
 * back) that leaves the chat.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChatViewportJobsTest {
    private val driver = DirectChatDriver()

    @After
    fun stop() = driver.close()

    @Test
    fun aChatOpensFromItsRowShowsItsDaysIsRepliedToBySwipeAndLeftByTheEdge() = with(driver) {
        val now = System.currentTimeMillis()
        runBlocking {
            // More rows than a screen and the chat's first page hold, two days ago: the chat opens at its newest row.
            repeat(250) { database.messageDao().insert(MessageEntity(0, conversationId, peer, "frueher $it", "text", "inbound", "%064x".format(it), now - 172_800_000 + it)) }
            database.messageDao().insert(MessageEntity(0, conversationId, peer, "gestern geschrieben", "text", "inbound", "ab12".repeat(16), now - 86_400_000))
            database.messageDao().insert(MessageEntity(0, conversationId, peer, "gruss zurueck", "text", "inbound", "cd34".repeat(16), now - 1_000))
            val reply = AlneMexChatPayload.buildReplyPayload("%064x".format(100), "antwort auf alt", quotedText = "zitat alt")
            database.messageDao().insert(MessageEntity(0, conversationId, peer, reply, "text", "inbound", "ef56".repeat(16), now - 500))
        }
        // Alice's profile avatar, as received for this wallet, shows in her row and in her chat's header.
        runBlocking(Dispatchers.IO) { AlneMexProfileStore(app, wallet.address).applyRemoteAvatar(AlneMexRemoteProfileAvatar(peer, "\uD83E\uDD8A", null, updatedAtMillis = now)) }
        val compactAddress = peer.substringAfter(':').let { "${it.take(8)}...${it.takeLast(8)}" }
        pacedFrames()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity.getString(R.string.tab_chats))
        waitFor { "\uD83E\uDD8A" in texts() }
        click("Alice")
        // The header's address line, the days, the newest row.
        waitFor { texts().containsAll(listOf("${peer.take(8)}...${peer.takeLast(6)}", alnemexText("Gestern"), alnemexText("Heute"), "gestern geschrieben", "gruss zurueck", "0/4000")) }
        // Her avatar heads the chat; a tap shows it enlarged.
        click("\uD83E\uDD8A")
        waitFor { alnemexText("Schliessen") in texts() }
        click(alnemexText("Schliessen"))

        drag("gruss zurueck", 150f)
        // The quote waits over the composer: the bubble's text shows twice.
        waitFor { texts().count { it == "gruss zurueck" } == 2 }

        // A tapped quote brings its message into view.
        click("zitat alt")
        waitFor { "frueher 100" in texts() }
        repeat(60) { frames() }
        // At the top the chat reads its older rows.
        waitFor { scrollToTop(); "frueher 0" in texts() }

        drag("frueher 0", 250f, fromLeftEdge = true)
        waitFor { "0/4000" !in texts() && compactAddress in texts() }
        // The system's back leaves a chat too.
        click("Alice")
        waitFor { "0/4000" in texts() }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { "0/4000" !in texts() }
    }
}
