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
import com.alnemex.android.chat.IndexerChatClient
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore
import com.alnemex.android.findNode
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pos.PaymentInvoiceLinkSource
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A chat text from a funded Testnet wallet goes on chain through the stand-ins (stubs/servers). */
@RunWith(RobolectricTestRunner::class)
class ChatChainStandInTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val standIns = startStandIns(activity)

    @After
    fun stop() = standIns.close()

    @Test
    fun aChatTextGoesOutAsATransactionThatTheNodeAcceptsAndTheIndexerLists() {
        val database = AlneMexDatabaseProvider.get(activity)
        val repository = WalletRepository(activity)
        // A fresh address from a newly generated mnemonic, so each run chats with a new peer.
        val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
        // The repository writes block here, so the wallet, conversation and contact exist before
        // the UI is composed.
        val wallet = runBlocking {
            val created = repository.createWallet(CoreNetwork.Testnet)!!.summary
            ConversationRepository(database).upsertConversation(conversationIdForAddress(peer), peer)
            ContactRepository(database).upsertContact(peer, displayName = "Alice", displayNameSource = "manual", connectionKind = ContactConnectionKind.Connected)
            created
        }
        standIns.ledger.fund(wallet.address, 50_000_000L)
        FastSendRoutePreferenceStore(activity).save(peer, FastSendRouteMode.Chain)
        activity.setContent {
            // The startup contract already holds the created wallet as live at attempt 0, so the
            // app root mounts with it and needs no probe. The callbacks are the empty set.
            AlneMexApp(
                repository, AlneMexAppStartupContract(AlneMexStartupLiveWallet(0, wallet), null) {}, null,
                PushRegistrationUiState.idle, null, null, PaymentInvoiceLinkSource.DeepLink, 0, null, 0, 0, null,
                AlneMexAppCallbacks.Empty,
            )
        }
        click(activity.getString(R.string.tab_chats))
        click("Alice")
        // The first node that offers a SetText action is taken as the composer field, and the text
        // is set through that action.
        val field = findNode(root()) { it.config.getOrNull(SemanticsActions.SetText) != null }!!
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("hello chain"))
        click(alnemexText("Senden"))
        // This waits at most 300 rounds of 20 ms each and stops as soon as the ledger has accepted
        // a transaction.
        repeat(300) { if (standIns.ledger.accepted().isEmpty()) frames() }

        // single() fails if the ledger accepted none or more than one.
        val accepted = standIns.ledger.accepted().single()
        // The app records the broadcast: the text's outbox row is marked submitted, not failed.
        fun status() = runBlocking { database.outboxMessageDao().listOutbox() }.singleOrNull()?.status
        // The outbox status is recorded separately from the ledger's acceptance, so the test polls
        // for it again.
        repeat(300) { if (status() != "submitted") frames() }
        assertEquals("submitted", status())
        assertEquals(wallet.address, accepted.sender)
        val listed = runBlocking { IndexerChatClient().fetchContextualMessageByTxId(accepted.id, wallet.address) }
        assertEquals(accepted.id, listed?.txId)
    }

    /**
     * Sleeps 20 ms of real time and advances the main looper 20 ms. Every wait in this test is
     * counted in these rounds.
     */
    private fun frames() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun click(text: String) {
        // Polls up to 100 rounds for the label. The lookup after it fails with the label's name if
        // it still is not shown.
        repeat(100) { if (findNode(root()) { text in it.labels() } == null) frames() }
        clickNearest(requireNotNull(findNode(root()) { text in it.labels() }) { "no $text shown" })
        frames()
    }

    /**
     * Joins the node's Text strings and its content descriptions, so a match can be on either.
     */
    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun root(): SemanticsNode {
        shadowOf(Looper.getMainLooper()).idle()
        return composeRoot(activity.window.decorView).also { it.measureAndLayoutForTest() }.semanticsOwner.unmergedRootSemanticsNode
    }
}
