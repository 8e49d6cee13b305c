package com.alnemex.android.ui.wallet

import android.app.Activity
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickNearest
import com.alnemex.android.clickText
import com.alnemex.android.composeRoot
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.findNode
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.pulse.PulseFeedClient
import com.alnemex.android.pulse.PulseV2FeedRequest
import com.alnemex.android.pulse.PulseV2FeedScope
import com.alnemex.android.pulse.PulseV2LegacyRemoteClient
import com.alnemex.android.pulse.PulseV2PostMutation
import com.alnemex.android.pulse.PulseV2RepositoryFactory
import com.alnemex.android.settle
import com.alnemex.android.shownTexts
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Home's Pulse tab through MainActivity against the board stand-in (stubs/servers PulseBoard). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class HomePulseTabTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIns = startStandIns(context)
    private val board = PulseFeedClient()
    private val wallet = runBlocking { WalletRepository(context).createWallet()!!.summary }

    @After
    fun stop() = standIns.close()

    @Test
    fun theFeedShowsTheBoardAndTheWalletPostsRepliesReactsAndOpensAnAuthor() {
        seedPost("Hallo vom Board")
        val activity = openPulse()
        settle(activity) { texts -> "Hallo vom Board".takeIf { it in texts } }

        // Mistake: an empty post is refused, the send button stays off.
        assertTrue(sendButton(activity).config.contains(SemanticsProperties.Disabled))

        typeInto(activity, "Mein erster Pulse")
        clickText(activity, alnemexText("Senden"))
        settle(activity) { texts -> "Mein erster Pulse".takeIf { it in texts } }
        val mine = runBlocking { board.fetchFeed() }.items.first()
        assertEquals(wallet.address to "Mein erster Pulse", mine.author.address to mine.contentText)

        clickText(activity, "Hallo vom Board")
        clickLabel(activity, alnemexText("Antworten") + ": 0")
        typeInto(activity, "Eine Antwort")
        clickText(activity, alnemexText("Senden"))
        settle(activity) { texts -> "Eine Antwort".takeIf { it in texts } }
        val postId = runBlocking { board.fetchFeed() }.items.single { it.contentText == "Hallo vom Board" }.id
        assertEquals(wallet.address, runBlocking { board.fetchPostDetail(postId) }.replies.single().author.address)

        clickLabel(activity, alnemexText("Reaktionen") + ": 0")
        clickText(activity, "👍")
        settle(activity) { texts -> "👍 1".takeIf { it in texts } }
        assertTrue(runBlocking { board.fetchPostDetail(postId, wallet.address) }.reactions.single().includesCurrentUser)
        clickText(activity, "👍 1")
        settle(activity) { texts -> "👍".takeIf { "👍 1" !in texts && it in texts } }
        assertTrue(runBlocking { board.fetchPostDetail(postId) }.reactions.isEmpty())

        clickText(activity, "Ada")
        settle(activity) { texts -> alnemexText("Folgen").takeIf { it in texts && "Hallo vom Board" in texts } }
        assertTrue("Mein erster Pulse" !in shownTexts(activity))
    }

    @Test
    fun aHiddenPostStaysHiddenAfterTheAppStartsAgain() {
        seedPost("Bleibt sichtbar")
        seedPost("Bitte ausblenden")
        var activity = openPulse()
        settle(activity) { texts -> true.takeIf { "Bleibt sichtbar" in texts } }
        clickLabel(activity, "Beitragsaktionen")
        // The post menu is a popup: a window of its own.
        settle(activity) { popupNode(alnemexText("Ausblenden")) }.let(::clickNearest)
        settle(activity) { texts -> true.takeIf { "Bitte ausblenden" !in texts } }

        activity = openPulse()
        settle(activity) { texts -> texts.takeIf { "Bleibt sichtbar" in it && alnemexText("Pulse ist aktuell.") in it } }
        assertTrue("Bitte ausblenden" !in shownTexts(activity))
    }

    /** A post by another key, "Ada", signed as the board checks it. */
    private fun seedPost(text: String) = runBlocking {
        val ada = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic())
        val client = PulseV2LegacyRemoteClient(board, { NativeAlneMexCore.signRawUtf8Schnorr(ada.privateKeyHex, it) }, "Ada")
        PulseV2RepositoryFactory.makeInMemoryRepository(client)
            .submitPost(PulseV2FeedRequest(PulseV2FeedScope.All, ada.address, "mainnet"), PulseV2PostMutation(contentText = text))
    }

    private fun openPulse(): Activity {
        pacedFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(activity, activity.getString(R.string.tab_pulse))
        return activity
    }

    @Suppress("UNCHECKED_CAST")
    private fun popupNode(text: String): SemanticsNode? {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>
        return views.reversed().firstNotNullOfOrNull { view ->
            runCatching { findNode(composeRoot(view).semanticsOwner.unmergedRootSemanticsNode) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true } }.getOrNull()
        }
    }

    private fun root(activity: Activity) = composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode

    private fun sendButton(activity: Activity): SemanticsNode =
        generateSequence(findNode(root(activity)) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == alnemexText("Senden") } == true }) { it.parent }
            .first { it.config.contains(SemanticsActions.OnClick) }

    private fun typeInto(activity: Activity, text: String) {
        settle(activity) { findNode(root(activity)) { it.config.contains(SemanticsActions.SetText) } }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    private fun clickLabel(activity: Activity, label: String) {
        clickNearest(settle(activity) { findNode(root(activity)) { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } })
    }
}
