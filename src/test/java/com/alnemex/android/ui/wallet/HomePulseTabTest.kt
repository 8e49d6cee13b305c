/*
 * Drives the Pulse tab of MainActivity against the board that startStandIns runs, reading that
 * board directly through PulseFeedClient to check what the app sent. Each test instance creates
 * its own services and wallet and closes the services after the test. A post by another key, Ada,
 * is seeded through the legacy remote client before the activity opens. Every check waits through
 * await, which lays out the Compose tree and advances the main looper between looks, because lazy
 * lists are not laid out on their own. popupNode looks beyond the activity's window, since menus
 * open in popups.
 */
package com.alnemex.android.ui.wallet

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.semanticsRoot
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
import com.alnemex.android.shownTexts
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home's Pulse tab through MainActivity against the board stand-in (stubs/servers PulseBoard). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class HomePulseTabTest {
    /**
     * JUnit builds a new instance for each test, so the fields below give each test fresh services
     * and a fresh wallet.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val standIns = startStandIns(context)
    /**
     * A direct client of the board, used to read feeds and post details as the server holds them.
     */
    private val board = PulseFeedClient()
    /**
     * The wallet is stored before any activity is built, so MainActivity starts with it.
     */
    private val wallet = runBlocking { WalletRepository(context).createWallet()!!.summary }

    @After
    fun stop() = standIns.close()

    @Test
    fun theFeedShowsTheBoardAndTheWalletPostsRepliesReactsOpensAnAuthorAndHides() {
        seedPost("Hallo vom Board")
        val activity = openPulse()
        awaitText(activity, "Hallo vom Board")

        // Mistake: an empty post is refused, the send button stays off.
        assertTrue(sendButton(activity).config.contains(SemanticsProperties.Disabled))

        // The send button is off while the field is empty; typing enables it.
        typeInto(activity, "Mein erster Pulse")
        clickNearest(awaitText(activity, alnemexText("Senden")))
        awaitText(activity, "Mein erster Pulse")
        // The board lists the newest post first, so the first item must be this wallet's post.
        val mine = runBlocking { board.fetchFeed() }.items.first()
        assertEquals(wallet.address to "Mein erster Pulse", mine.author.address to mine.contentText)

        clickNearest(awaitText(activity, "Hallo vom Board"))
        // The reply action is found by its content description, including its count of 0.
        clickLabel(activity, alnemexText("Antworten") + ": 0")
        typeInto(activity, "Eine Antwort")
        clickNearest(awaitText(activity, alnemexText("Senden")))
        awaitText(activity, "Eine Antwort")
        val postId = runBlocking { board.fetchFeed() }.items.single { it.contentText == "Hallo vom Board" }.id
        // The reply must be stored on the board under this wallet's address.
        assertEquals(wallet.address, runBlocking { board.fetchPostDetail(postId) }.replies.single().author.address)

        clickLabel(activity, alnemexText("Reaktionen") + ": 0")
        clickNearest(awaitText(activity, "👍"))
        // Waits until the board reports one reaction that includes the current user.
        await(activity) { runBlocking { board.fetchPostDetail(postId, wallet.address) }.reactions.singleOrNull()?.takeIf { it.includesCurrentUser } }
        // Tapping the counted reaction again takes it back, so the board must end with no
        // reactions.
        clickNearest(awaitText(activity, "👍 1"))
        await(activity) { true.takeIf { runBlocking { board.fetchPostDetail(postId) }.reactions.isEmpty() } }

        // Opening Ada's profile shows her post and the follow action, but not this wallet's post.
        clickNearest(awaitText(activity, "Ada"))
        awaitText(activity, alnemexText("Folgen"))
        awaitText(activity, "Hallo vom Board")
        assertTrue("Mein erster Pulse" !in shownTexts(root(activity)))

        // The wallet's own post hidden (the newest, first row) stays hidden after a new start.
        clickNearest(awaitText(activity, alnemexText("Zurueck")))
        awaitText(activity, "Mein erster Pulse")
        awaitText(activity, alnemexText("Pulse ist aktuell."))
        // Opens the menu of the first row, this wallet's newest post.
        clickLabel(activity, "Beitragsaktionen")
        // The post menu is a popup: a window of its own.
        await(activity) { popupNode(alnemexText("Ausblenden")) }.let(::clickNearest)
        // The post must leave the feed at once.
        await(activity) { root -> true.takeIf { "Mein erster Pulse" !in shownTexts(root) } }
        // A second activity is started in the same process, so the hidden post must stay hidden
        // from stored state.
        val restarted = openPulse()
        awaitText(restarted, alnemexText("Pulse ist aktuell."))
        awaitText(restarted, "Hallo vom Board")
        assertTrue("Mein erster Pulse" !in shownTexts(root(restarted)))
    }

    /** A post by another key, "Ada", signed as the board checks it. */
    private fun seedPost(text: String) = runBlocking {
        // A fresh mnemonic gives Ada a key of her own, separate from the test wallet.
        val ada = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic())
        // Each payload is signed with Ada's private key as a Schnorr signature over its raw UTF-8,
        // and "Ada" is her shown name.
        val client = PulseV2LegacyRemoteClient(board, { NativeAlneMexCore.signRawUtf8Schnorr(ada.privateKeyHex, it) }, "Ada")
        // An in-memory repository submits the post through that client to the board, scoped to All
        // on mainnet.
        PulseV2RepositoryFactory.makeInMemoryRepository(client)
            .submitPost(PulseV2FeedRequest(PulseV2FeedScope.All, ada.address, "mainnet"), PulseV2PostMutation(contentText = text))
    }

    /**
     * A new activity is built on each call, so later calls act as a restart.
     */
    private fun openPulse(): Activity {
        pacedFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickNearest(awaitText(activity, activity.getString(R.string.tab_pulse)))
        return activity
    }

    @Suppress("UNCHECKED_CAST")
    private fun popupNode(text: String): SemanticsNode? {
        // Popups are separate windows, so the views are read from WindowManagerGlobal's private
        // mViews list by reflection.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>
        // The list is reversed to search the newest windows first, and views without a Compose
        // semantics root are skipped.
        return views.reversed().firstNotNullOfOrNull { view ->
            semanticsRoot(view)?.let { root -> findNode(root) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true } }
        }
    }

    /** Robolectric lays out no lazy list by itself, so each look lays the screen out first. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun laidOut(view: ViewRootForTest) = view.also { it.measureAndLayoutForTest() }.semanticsOwner.unmergedRootSemanticsNode

    private fun root(activity: Activity) = laidOut(composeRoot(activity.window.decorView))

    /**
     * Each of up to 1000 rounds advances the main looper by 20 ms, looks once and sleeps 20 ms of
     * real time, so the wait ends after about 20 seconds of real time.
     */
    private fun <T : Any> await(activity: Activity, shown: (SemanticsNode) -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            shown(root(activity))?.let { return it }
            Thread.sleep(20)
        }
        // The failure message lists the texts that were shown, to tell what the screen held
        // instead.
        throw AssertionError("not shown in ${shownTexts(root(activity))}")
    }

    private fun awaitText(activity: Activity, text: String) =
        await(activity) { root -> findNode(root) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true } }

    /**
     * Walks up from the "Senden" text node to the nearest clickable ancestor; it does not wait, so
     * the button must already be shown.
     */
    private fun sendButton(activity: Activity): SemanticsNode =
        generateSequence(findNode(root(activity)) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == alnemexText("Senden") } == true }) { it.parent }
            .first { it.config.contains(SemanticsActions.OnClick) }

    /**
     * Sets the text of the first editable node found, so the screen must show only one text field
     * when this is called.
     */
    private fun typeInto(activity: Activity, text: String) {
        await(activity) { root -> findNode(root) { it.config.contains(SemanticsActions.SetText) } }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    private fun clickLabel(activity: Activity, label: String) {
        // The content description must contain the label exactly as one entry.
        clickNearest(await(activity) { root -> findNode(root) { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } })
    }
}
