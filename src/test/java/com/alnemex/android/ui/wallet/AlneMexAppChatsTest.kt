/*
 * Drives the whole compose app on a Robolectric activity, with a created wallet and a stored
 * contact named Alice whose send route is Chain. The test opens the chat from the chats tab,
 * checks that an empty composer offers only a voice message, then types and sends a text. It
 * follows the outbox row to pending_verification, with the node endpoint on a closed port, and
 * goes back to the list. The helpers read the unmerged semantics tree after idling the main
 * looper. frames() advances both real time and the looper clock, and awaitShown polls up to 100
 * frames.
 */
package com.alnemex.android.ui.wallet

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.R
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pos.PaymentInvoiceLinkSource
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.wallet.KaspaNodeClientSettings
import com.alnemex.android.wallet.KaspaNodeConnectionMode
import com.alnemex.android.wallet.KaspaNodeSettingsStore
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.findNode

@RunWith(RobolectricTestRunner::class)
class AlneMexAppChatsTest {
    /**
     * setup() runs the activity through create, start and resume, so setContent renders right
     * away.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun aStoredChatOpensOnTapAndATypedTextGoesIntoTheOutbox() {
        val database = AlneMexDatabaseProvider.get(activity)
        val repository = WalletRepository(activity)
        val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic()).address
        // runBlocking is used because the repository calls are suspend functions; the block
        // returns the created wallet's summary.
        val wallet = runBlocking {
            val created = repository.createWallet()!!.summary
            ConversationRepository(database).upsertConversation(conversationIdForAddress(peer), peer)
            ContactRepository(database).upsertContact(peer, displayName = "Alice", displayNameSource = "manual", connectionKind = ContactConnectionKind.Connected)
            created
        }
        // The Chain route makes the send go through the outbox and a broadcast rather than the
        // fast path.
        FastSendRoutePreferenceStore(activity).save(peer, FastSendRouteMode.Chain)
        // The node setting points the broadcast at a closed port on this machine.
        val closedPort = ServerSocket(0).use { it.localPort }
        KaspaNodeSettingsStore(activity).save(KaspaNodeClientSettings(KaspaNodeConnectionMode.FixedEndpoint, "grpc://localhost:$closedPort"))
        activity.setContent {
            // The live wallet at index 0 is the created one; the other arguments are the same
            // empty values the home test passes.
            AlneMexApp(
                repository, AlneMexAppStartupContract(AlneMexStartupLiveWallet(0, wallet), null) {}, null,
                PushRegistrationUiState.idle, null, null, PaymentInvoiceLinkSource.DeepLink, 0, null, 0, 0, null,
                AlneMexAppCallbacks.Empty,
            )
        }
        click(activity.getString(R.string.tab_chats))
        awaitShown("Alice")
        click("Alice")
        // The voice-message label is how the test knows the conversation has opened.
        awaitShown(alnemexText("Sprachnachricht"))

        // Mistake: an empty composer offers no send, only the voice message.
        assertFalse(alnemexText("Senden") in labels())
        assertTrue(runBlocking { database.outboxMessageDao().listOutbox() }.isEmpty())

        // The first node in tree order that accepts SetText is taken as the composer field.
        val field = findNode(root()) { it.config.getOrNull(SemanticsActions.SetText) != null }!!
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("hello chain"))
        click(alnemexText("Senden"))
        // Waits up to 100 frames, about 2 s of real time plus looper time, for the send to write
        // its outbox row.
        repeat(100) { if (runBlocking { database.outboxMessageDao().listOutbox() }.isEmpty()) frames() }
        val queued = runBlocking { database.outboxMessageDao().listOutbox() }
        assertEquals(listOf(conversationIdForAddress(peer)), queued.map { it.conversationId })
        // The queued payload must not carry the typed text in plain form.
        assertFalse(queued.single().payload.contains("hello chain"))

        awaitShown("hello chain")
        // The send goes on to broadcast the row; no node answers here, so it stays queued for the retry.
        fun status() = runBlocking { database.outboxMessageDao().listOutbox() }.single().status
        // The row is queued as pending_local and waits there until the send's broadcast starts.
        repeat(300) { if (status() != "pending_verification") frames() }
        assertEquals("pending_verification", status())
        // Back closes the conversation and leads to the list, where the chat shows its last text.
        activity.onBackPressedDispatcher.onBackPressed()
        awaitShown("Alice")
        awaitShown("hello chain")
        // Back in the list, no send action may remain on screen.
        assertFalse(alnemexText("Senden") in labels())
    }

    /**
     * The real sleep lets background threads such as database or network work run, and idleFor
     * then advances the paused main looper by the same 20 ms so delayed UI tasks fire.
     */
    private fun frames() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun awaitShown(text: String) {
        // Returns as soon as the text appears; after 100 frames it throws with every current
        // label, for diagnosis.
        repeat(100) { if (text in labels()) return else frames() }
        throw AssertionError("no $text in ${labels()}")
    }

    /** Clicks the nearest clickable ancestor of the node showing or described by [text]. */
    private fun click(text: String) {
        // Matches Text values and content descriptions, so icon-only buttons such as send can be
        // found by their description.
        val shown = requireNotNull(findNode(root()) { text in it.labels() }) { "no $text in ${labels()}" }
        clickNearest(shown)
        frames()
    }

    /**
     * Combines the node's Text values with its content descriptions; a missing property counts as
     * an empty list.
     */
    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun labels(): List<String> {
        // Depth-first pre-order walk of the whole unmerged tree.
        fun collect(node: SemanticsNode): List<String> = node.labels() + node.children.flatMap(::collect)
        return collect(root())
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun root(): SemanticsNode {
        shadowOf(Looper.getMainLooper()).idle()
        // Measuring and laying out first makes the semantics reflect the latest composition; the
        // unmerged tree keeps texts inside merged buttons visible as separate nodes.
        return composeRoot(activity.window.decorView).also { it.measureAndLayoutForTest() }.semanticsOwner.unmergedRootSemanticsNode
    }
}
