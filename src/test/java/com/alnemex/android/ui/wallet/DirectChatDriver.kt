package com.alnemex.android.ui.wallet

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.composeRootOrNull
import com.alnemex.android.semanticsRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.findNode
import com.alnemex.android.pacedFrames
import com.alnemex.android.protocol.AlneMexPayloadCodec
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.Hex
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.shownTexts
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.standins.StandInTx
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives a direct chat from MainActivity against the stand-ins: a funded Testnet wallet and a stored
 * contact "Alice" with her conversation; one start a test class.
 */
internal class DirectChatDriver : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val standIns = startStandIns(app)
    val database = AlneMexDatabaseProvider.get(app)
    val peerMaterial = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet)
    val peer = peerMaterial.address
    val conversationId = conversationIdForAddress(peer)
    val wallet = runBlocking {
        val created = WalletRepository(app).createWallet(CoreNetwork.Testnet)!!.summary
        ConversationRepository(database).upsertConversation(conversationId, peer)
        ContactRepository(database).upsertContact(peer, displayName = "Alice", displayNameSource = "manual", connectionKind = ContactConnectionKind.Connected)
        created
    }.also { standIns.ledger.fund(it.address, 50_000_000L) }
    lateinit var activity: MainActivity

    /** Starts MainActivity and opens Alice's chat from the Chats tab. */
    fun openChat() {
        pacedFrames()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity.getString(R.string.tab_chats))
        click("Alice")
    }

    /** A frame of the main looper's clock, the Compose roots laid out as a drawn frame would (nothing draws here). */
    fun frames() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        views().forEach { composeRootOrNull(it) }
    }

    private fun views() = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun roots() = views().mapNotNull(::semanticsRoot)

    fun texts(): List<String> = roots().flatMap(::shownTexts)

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The node that [match] accepts, dialogs first, once it is there. */
    fun await(match: (SemanticsNode) -> Boolean): SemanticsNode {
        repeat(500) { roots().reversed().firstNotNullOfOrNull { findNode(it, match) }?.let { return it } ?: frames() }
        throw AssertionError("not shown in ${texts()}")
    }

    fun waitFor(condition: () -> Boolean) {
        repeat(500) { if (condition()) return else frames() }
        throw AssertionError("not met; shown: ${texts()}")
    }

    /** Clicks the node showing or described by [text]. */
    fun click(text: String) {
        clickNearest(await { text in it.labels() })
        frames()
    }

    /** Holds a finger on the bubble showing [text] (its action menu opens on a long press). */
    fun longPress(text: String) {
        val center = await { text in it.labels() }.boundsInRoot.center
        val view = composeRoot(activity.window.decorView).view
        val downAt = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, center.x, center.y, 0))
        repeat(40) { frames() }
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, center.x, center.y, 0))
        frames()
    }

    /** Drags a finger [dx] pixels to the right from the node showing [text], or from the screen's left edge at its height. */
    fun drag(text: String, dx: Float, fromLeftEdge: Boolean = false) {
        val center = await { text in it.labels() }.boundsInRoot.center
        val x = if (fromLeftEdge) 4f else center.x
        val view = composeRoot(activity.window.decorView).view
        val downAt = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, x, center.y, 0))
        for (step in 1..10) {
            frames()
            view.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * step / 10, center.y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, center.y, 0))
        frames()
    }

    /** Scrolls the open list (a chat's timeline) to its first row. */
    fun scrollToTop() {
        await { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null && it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
            .config[SemanticsActions.ScrollToIndex].action!!.invoke(0)
        frames()
    }

    /** Types into the text field labelled [field], or the first one. */
    fun type(text: String, field: String? = null) {
        await { node -> node.config.getOrNull(SemanticsActions.SetText) != null && (field == null || findNode(node) { field in it.labels() } != null) }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frames()
    }

    /** Alice sends [text] to this wallet on the chain (on the modern route of this chat); returns its transaction id. */
    fun peerWrites(text: String): String {
        standIns.ledger.fund(peer, 20_000_000L)
        val utxos = standIns.ledger.utxos(peer).map { NativeKaspaUtxo(it.transactionId, it.index.toUInt(), it.amount.toULong(), it.daaScore.toULong(), false, Hex.encode(it.script)) }
        val alias = ContextualAliasPolicy.canonicalModernRouteRegistrationAliases(peer, wallet.address).first()
        val sealed = NativeAlneMexCore.encryptKasiaUtf8(wallet.publicKeyHex, AlneMexPayloadCodec.encodeIfNeeded(text)).encryptedBase64
        val payloadHex = Hex.encode(KasiaPayload.contextualMessage(alias, sealed).toByteArray())
        val signed = NativeAlneMexCore.signContextualPayloadTransaction(peerMaterial.privateKeyHex, peer, payloadHex, utxos)
        return standIns.ledger.submit(StandInTx.fromJson(JSONObject(signed.transactionModelJson)), signed.allowOrphan)
    }

    override fun close() = standIns.close()
}
