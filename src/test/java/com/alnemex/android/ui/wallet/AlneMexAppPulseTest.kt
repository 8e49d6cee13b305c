package com.alnemex.android.ui.wallet

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.R
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pos.PaymentInvoiceLinkSource
import com.alnemex.android.pulse.PulseV2Author
import com.alnemex.android.pulse.PulseV2FeedPage
import com.alnemex.android.pulse.PulseV2FeedRequest
import com.alnemex.android.pulse.PulseV2FeedScope
import com.alnemex.android.pulse.PulseV2FeedSnapshot
import com.alnemex.android.pulse.PulseV2Post
import com.alnemex.android.pulse.PulseV2RepositoryFactory
import com.alnemex.android.pulse.PulseV2SQLiteFeedCache
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.findNode

/** The board's host is fixed, so the tab shows the cached feed and the board's failure; a tall screen shows it whole. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class AlneMexAppPulseTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun pulseTabShowsTheCachedFeedOpensAPostWithItsRepliesAndKeepsADraftThatCannotBeSigned() {
        val wallet = WalletSummary("kaspa:qexample", "ab", CoreNetwork.Mainnet, 1L)
        val request = PulseV2FeedRequest(PulseV2FeedScope.All, wallet.address, wallet.network.wireName)
        val author = PulseV2Author("kaspa:qauthor", "Ada")
        val post = PulseV2Post("p1", author, "Hallo Pulse", createdAtMillis = 1_000L)
        val reply = PulseV2Post("p2", author, "Erste Antwort", replyToPostId = "p1", createdAtMillis = 2_000L)
        runBlocking {
            PulseV2SQLiteFeedCache(activity, PulseV2RepositoryFactory.cacheDatabaseName)
                .saveSnapshot(request, PulseV2FeedSnapshot(request.endpointIdentity, 3_000L, PulseV2FeedPage(listOf(post, reply))))
        }
        activity.setContent {
            AlneMexApp(
                WalletRepository(activity.applicationContext),
                AlneMexAppStartupContract(AlneMexStartupLiveWallet(0, wallet), null) {}, null,
                PushRegistrationUiState.idle, null, null, PaymentInvoiceLinkSource.DeepLink, 0, null, 0, 0, null,
                AlneMexAppCallbacks.Empty,
            )
        }
        click(activity.getString(R.string.tab_pulse))
        val feed = awaitText(alnemexText("Pulse Feed konnte nicht geladen werden."))
        assertTrue("$feed", "Hallo Pulse" in feed)

        click("Hallo Pulse")
        val detail = awaitText(alnemexText("Pulse Post konnte nicht geladen werden."))
        assertTrue("$detail", "Hallo Pulse" in detail && "Erste Antwort" in detail)
        click(alnemexText("Zurueck"))
        assertTrue(alnemexText("Neuer Pulse") in texts())

        // No stored wallet can sign the post: the draft stays for another try and nothing is added.
        val field = { findNode(root()) { it.config.getOrNull(SemanticsActions.SetText) != null }!! }
        field().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Neuer Beitrag"))
        click(alnemexText("Senden"))
        repeat(10) { Thread.sleep(50); root() }
        assertEquals("Neuer Beitrag", field().config.getOrNull(SemanticsProperties.EditableText)?.text)
        assertEquals(1, texts().count { it == "Neuer Beitrag" })
    }

    private fun awaitText(text: String): List<String> {
        repeat(200) {
            texts().let { if (text in it) return it }
            Thread.sleep(25)
        }
        error("no $text in ${texts()}")
    }

    /** Clicks the nearest clickable ancestor of the node showing [text]. */
    private fun click(text: String) {
        val shown = requireNotNull(findNode(root()) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }) {
            "no $text in ${texts()}"
        }
        clickNearest(shown)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::collect)
        }
        collect(root())
        return out
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun root(): SemanticsNode {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Robolectric draws no frames, so the lazy list is laid out here.
        return composeRoot(activity.window.decorView).also { it.measureAndLayoutForTest() }.semanticsOwner.unmergedRootSemanticsNode
    }
}
