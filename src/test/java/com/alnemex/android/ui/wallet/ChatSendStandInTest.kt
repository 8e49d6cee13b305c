/*
 * Sends directly from MainActivity against the services that startStandIns starts, one test class
 * for each launch. ChatSendSetup builds the shared state in field order: the services, a new peer
 * address, a created Testnet wallet with a conversation and a Connected contact named Alice, then
 * funding and the route saved for the peer. sendText launches the activity and drives the chat UI.
 * FastTextStandInTest checks that a Fast-route text reaches the broker without its plaintext and
 * never reaches the ledger. MissingUtxoStandInTest sweeps the wallet's outputs from outside the
 * app and checks that a later POS payment fails on screen.
 */
package com.alnemex.android.ui.wallet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.alnemex.android.BuildConfig
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alnemex.android.chat.PendingMessageUtxoCache
import com.alnemex.android.clickNearest
import com.alnemex.android.clickText
import com.alnemex.android.composeRoot
import com.alnemex.android.findNode
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.fast.FastMessageRepository
import com.alnemex.android.fast.FastPushClient
import com.alnemex.android.fast.FastPushPendingRequest
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.settle
import com.alnemex.android.shownTexts
import com.alnemex.android.startStandIns
import com.alnemex.android.typeText
import com.alnemex.android.wallet.KaspaGrpcNodeClient
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.standins.StandInTokens
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Direct sends from MainActivity against the stand-ins (stubs/servers); one class a launch.

/** The stand-ins, a funded Testnet wallet and a stored chat with the peer "Alice" on [route]. */
private class ChatSendSetup(route: FastSendRouteMode) : AutoCloseable {
    /**
     * Fields initialize top to bottom, so the services are started before the wallet is created,
     * and the init block below funds an address that already exists.
     */
    val context = RuntimeEnvironment.getApplication()
    val standIns = startStandIns(context)
    /**
     * A freshly generated Testnet address, new on each run; its mnemonic is dropped, so only the
     * address is used.
     */
    val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
    val wallet = runBlocking {
        val database = AlneMexDatabaseProvider.get(context)
        val created = WalletRepository(context).createWallet(CoreNetwork.Testnet)!!.summary
        // The conversation id comes from peer; FastTextStandInTest finds the stored Fast message
        // under the same conversationIdForAddress(peer).
        ConversationRepository(database).upsertConversation(conversationIdForAddress(peer), peer)
        ContactRepository(database).upsertContact(peer, displayName = "Alice", displayNameSource = "manual", connectionKind = ContactConnectionKind.Connected)
        created
    }

    init {
        // 500_000_000 sompi covers the chat text and the 150_000_000 sompi invoice in
        // MissingUtxoStandInTest.
        standIns.ledger.fund(wallet.address, 500_000_000L)
        FastSendRoutePreferenceStore(context).save(peer, route)
    }

    /** Starts MainActivity and sends [text] in Alice's chat. */
    fun sendText(text: String, intent: Intent? = null): Activity {
        pacedFrames()
        // intent may be null; when given, MainActivity is built with it, as the POS link is in
        // MissingUtxoStandInTest.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        clickText(activity, activity.getString(R.string.tab_chats))
        clickText(activity, "Alice")
        typeText(activity, text)
        // The send button is an icon, named by its content description.
        val send = alnemexText("Senden")
        // settle hands back the lookup's result once it is not null, so the click waits until the
        // node whose content description holds "Senden" exists.
        settle(activity) { findNode(composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode) { send in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
            .let(::clickNearest)
        return activity
    }

    /**
     * Only the services are closed; the activity from sendText is not finished here.
     */
    override fun close() = standIns.close()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class FastTextStandInTest {
    private val setup = ChatSendSetup(FastSendRouteMode.Fast)

    @After
    fun stop() = setup.close()

    @Test
    fun aTextOnTheFastRouteGoesThroughTheBrokerAndNotOnChain() {
        // On the Fast route the text is expected at the broker, not on the ledger.
        val activity = setup.sendText("hello fast")
        // The peer pulls the wake from the broker (BuildConfig's Fast Push base) on the route both sides derive.
        val peerClient = FastPushClient(baseUrl = BuildConfig.ALNEMEX_FAST_PUSH_BASE_URL, sharedToken = StandInTokens.FAST_PUSH, retryDelaysMillis = listOf(0L))
        // Both addresses are lowercased, wallet first and peer second; the !! makes the test fail
        // if the policy gives no alias for this pair.
        val alias = ContextualAliasPolicy.canonicalModernRouteAlias(setup.wallet.address.lowercase(), setup.peer.lowercase(), true)!!
        // The peer asks the broker for wakes addressed to it on that alias; settle waits until
        // exactly one is there.
        val wake = settle(activity) { runBlocking { peerClient.pendingWakes(FastPushPendingRequest(setup.peer, listOf(alias))) }.singleOrNull() }
        assertFalse("the plaintext reached the broker", wake.inlineEnvelope.orEmpty().contains("hello fast"))
        val stored = runBlocking { FastMessageRepository(AlneMexDatabaseProvider.get(setup.context)).listMessages(conversationIdForAddress(setup.peer)) }.single()
        // The stored row shares its fastMessageId with the wake, while the plaintext stays only in
        // the local preview.
        assertEquals(listOf(wake.fastMessageId, "hello fast"), listOf(stored.fastMessageId, stored.localPreviewText))
        assertTrue(setup.standIns.ledger.accepted().isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MissingUtxoStandInTest {
    /**
     * The Chain route makes the chat text a real transaction whose change outputs the app keeps.
     */
    private val setup = ChatSendSetup(FastSendRouteMode.Chain)

    @After
    fun stop() = setup.close()

    @Test
    fun aPaymentFromOutputsThatTheNodeNoLongerHasIsRefusedAndTheUserSeesIt() {
        val merchant = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
        // The invoice asks 150_000_000 sompi from the funded wallet and expires 600 s from now.
        val invoice = setup.standIns.services.invoices.createInvoice("Tee", merchant, 150_000_000L, "testnet", Instant.now().plusSeconds(600))
        val link = "https://pos.alnemex.app/pay?invoiceId=$invoice"
        // The chat text's change outputs wait in the app's pending-output cache.
        val activity = setup.sendText("hello node", Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val ledger = setup.standIns.ledger
        // Waits until the chat text is the one accepted transaction.
        settle(activity) { ledger.accepted().singleOrNull() }

        // Another device with the same wallet sweeps those outputs away to the merchant.
        val node = KaspaGrpcNodeClient()
        val key = WalletRepository(setup.context).loadStoredWallet()!!.privateKeyHex
        runBlocking {
            val outputs = node.fetchUtxos(setup.wallet.address)
            // The plan takes every output the node reports for the wallet, with an empty payload,
            // so nothing is left at the wallet address.
            val plan = NativeAlneMexCore.planExactRecipientPayloadSweep(setup.wallet.address, merchant, "", outputs)
            // The signed sweep is submitted straight to the node, bypassing the app's
            // pending-output cache.
            node.submitTransaction(NativeAlneMexCore.signExactRecipientPayloadSweep(key, setup.wallet.address, merchant, plan.recipientAmountSompi, "", outputs))
        }
        assertEquals(0L, ledger.balance(setup.wallet.address))
        // The app still holds them as spendable, so the payment spends outputs that the node no longer has.
        assertTrue(PendingMessageUtxoCache.list(NativeAlneMexCore.kaspaScriptPublicKeyHex(setup.wallet.address)).isNotEmpty())

        clickText(activity, activity.getString(R.string.tab_key))
        clickText(activity, alnemexText("POS-Rechnung"))
        clickText(activity, alnemexText("Rechnung laden"))
        clickText(activity, alnemexText("Bezahlen"))
        // The node refuses the spend of the outputs it no longer has; after its three orphan retries
        // (2 s, 5 s and 10 s apart) the payment service gives up and the screen says so.
        val failed = alnemexText("POS-Zahlung fehlgeschlagen.")
        // Each of up to 3000 rounds moves the main looper 20 ms and sleeps 20 ms. That is about 60
        // s of looper time, well past the 2 + 5 + 10 = 17 s of retries, and at most about 120 s of
        // wall time.
        repeat(3000) { if (failed !in shownTexts(activity)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        assertTrue(shownTexts(activity).toString(), failed in shownTexts(activity))
        // The two are the chat text and the sweep; the refused payment adds none.
        assertEquals(2, ledger.accepted().size)
    }
}
