package com.alnemex.android.ui.wallet

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.LifecycleRegistry
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRootOrNull
import com.alnemex.android.semanticsRoot
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.findNode
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.i18n.ContactProfileHubText
import com.alnemex.android.pacedFrames
import com.alnemex.android.protocol.Hex
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.shownTexts
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import com.alnemex.standins.StandInTx
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives the app from MainActivity for the Requests tab's tests, against the stand-ins: one start a
 * test class (each class runs in a JVM of its own; a later start in the same JVM finds the first
 * one's background work still running).
 */
internal class RequestsTabDriver : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val standIns = startStandIns(app).also { pacedFrames() }
    val database = AlneMexDatabaseProvider.get(app)
    val repository = WalletRepository(app)
    val requests = ContactRequestRepository(database)
    val copy = ContactProfileHubText.copy(AlneMexAppLanguage.System)
    lateinit var activity: MainActivity

    fun wallet(): WalletSummary = runBlocking { repository.createWallet(CoreNetwork.Testnet)!!.summary }
        .also { standIns.ledger.fund(it.address, 50_000_000L) }

    /** Starts MainActivity over the stored wallet and opens the Requests tab. */
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity.getString(R.string.tab_requests))
        // The app language settles after the start; the texts below are looked up once it has.
        waitFor { alnemexText("Offene Anfragen") in texts() }
    }

    fun peer() = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet)

    fun request(key: String, peer: String, own: String, name: String, status: String, txId: String = "tx-$key") = ContactRequestEntity(
        requestKey = key, peerAddress = peer, requesterAddress = peer, targetAddress = own,
        knsDomain = null, displayName = name, bio = null, direction = "incoming", status = status,
        requestTxId = txId, requestBlockTimeMillis = System.currentTimeMillis(), responseTxId = null, responseBlockTimeMillis = null,
        updatedAtMillis = System.currentTimeMillis(), isProvisional = false, verificationDeadlineMillis = null,
    )

    /** The result callback of the camera session that the shown scanner registered with the activity's lifecycle. */
    @Suppress("UNCHECKED_CAST")
    fun scannerCallback(): (String) -> Unit {
        val registry = activity.lifecycle as LifecycleRegistry
        val map = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }.get(registry)
        val observers = map.javaClass.superclass.getDeclaredMethod("iterator").apply { isAccessible = true }.invoke(map) as Iterator<Map.Entry<Any, Any>>
        val session = observers.asSequence().map { it.key }.mapNotNull { observer ->
            observer.javaClass.declaredFields.firstOrNull { it.type.simpleName == "AuthQrCameraSession" }?.apply { isAccessible = true }?.get(observer)
        }.first()
        return session.javaClass.getDeclaredField("onResult").apply { isAccessible = true }.get(session) as (String) -> Unit
    }

    /** A frame of the main looper's clock; the Compose roots are laid out as a drawn frame would (nothing draws here). */
    fun frames() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        views().forEach { composeRootOrNull(it) }
    }

    fun views() = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    fun roots(): List<SemanticsNode> =
        views().mapNotNull(::semanticsRoot)

    fun texts(): List<String> = roots().flatMap(::shownTexts)


    fun find(match: (SemanticsNode) -> Boolean): SemanticsNode? =
        roots().reversed().firstNotNullOfOrNull { findNode(it, match) }

    fun waitFor(condition: () -> Boolean) {
        repeat(500) { if (condition()) return else frames() }
        throw AssertionError("not shown in ${texts()}")
    }

    fun await(match: (SemanticsNode) -> Boolean): SemanticsNode {
        repeat(500) { find(match)?.let { return it } ?: frames() }
        throw AssertionError("not shown in ${texts()}")
    }

    fun awaitShown(text: String) = await { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
    }

    /** Clicks the node showing [text], scrolling the tab's list to it first where it lies below the screen. */
    fun click(text: String) {
        repeat(6) { index ->
            if (find { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true } != null) return@repeat
            find { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }?.config?.get(SemanticsActions.ScrollToIndex)?.action?.invoke(index)
            frames()
        }
        clickNearest(awaitShown(text))
        frames()
    }

    fun clickTag(tag: String) {
        clickNearest(await { node: SemanticsNode -> node.config.getOrNull(SemanticsProperties.TestTag) == tag })
        frames()
    }

    fun type(tag: String, text: String) {
        val field = await { node: SemanticsNode -> node.config.getOrNull(SemanticsProperties.TestTag) == tag }
        val editable = findNode(field) { it.config.getOrNull(SemanticsActions.SetText) != null }!!
        editable.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frames()
    }

    /** Types [text] into the text field labelled [label], in the activity or a shown dialog. */
    fun typeInto(label: String, text: String) {
        await { it.config.getOrNull(SemanticsActions.SetText) != null && label in shownTexts(it) }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frames()
    }

    /** [peer] sends [own] a Kasia handshake on the chain, as the peer's app would; returns its transaction id. */
    fun peerHandshake(peer: NativeWalletMaterial, own: WalletSummary): String {
        standIns.ledger.fund(peer.address, 50_000_000L)
        val utxos = standIns.ledger.utxos(peer.address).map { NativeKaspaUtxo(it.transactionId, it.index.toUInt(), it.amount.toULong(), it.daaScore.toULong(), false, Hex.encode(it.script)) }
        val handshake = JSONObject().put("type", "handshake").put("alias", "a1b2c3d4e5f6").put("timestamp", System.currentTimeMillis()).put("version", 1)
        val payloadHex = KasiaPayload.handshakeWireHex(NativeAlneMexCore.encryptKasiaUtf8(own.publicKeyHex, handshake.toString()).encryptedHex)
        val signed = NativeAlneMexCore.signRecipientPayloadTransaction(peer.privateKeyHex, peer.address, own.address, ChatSendUseCase.handshakeAmountSompi, payloadHex, utxos)
        return standIns.ledger.submit(StandInTx.fromJson(JSONObject(signed.transactionModelJson)), signed.allowOrphan)
    }

    /** Chats → Synchronisieren, until the sync's status shows. */
    fun sync() {
        click(activity.getString(R.string.tab_chats))
        click(alnemexText("Synchronisieren"))
        val synced = alnemexText("Chat-Sync: %d Kontakte, %d Eintraege gelesen, %d neu.").substringBefore("%")
        waitFor { texts().any { it.startsWith(synced) } }
    }

    override fun close() = standIns.close()
}
