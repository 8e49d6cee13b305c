package com.alnemex.android.ui.wallet

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.LifecycleRegistry
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.chat.PublicContactRegisterPublishService
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.findNode
import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.i18n.ContactProfileHubText
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.shownTexts
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Requests tab through MainActivity with a stored wallet, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HomeRequestsTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private val standIns = startStandIns(app).also { pacedFrames() }
    private val database = AlneMexDatabaseProvider.get(app)
    private val repository = WalletRepository(app)
    private val requests = ContactRequestRepository(database)
    private val copy = ContactProfileHubText.copy(AlneMexAppLanguage.System)
    private lateinit var activity: MainActivity

    @After
    fun stop() = standIns.close()

    private fun wallet(): WalletSummary = runBlocking { repository.createWallet(CoreNetwork.Testnet)!!.summary }
        .also { standIns.ledger.fund(it.address, 50_000_000L) }

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity.getString(R.string.tab_requests))
    }

    private fun peer() = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet)

    @Test
    fun aNonKaspaAddressIsRefusedAndAKaspaAddressIsSavedWithItsRequestInTheOutbox() {
        wallet()
        start()
        val peer = peer().address
        click(copy.get(ContactProfileHubTextKey.HubTitle))
        clickTag(ContactProfileHubActionId.ChooseAddressKns.testTag)
        type(ContactProfileHubActionId.EnterAddressKns.testTag, "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq")
        clickTag(ContactProfileHubActionId.SaveAddressOnly.testTag)
        awaitShown(copy.get(ContactProfileHubTextKey.AddressInvalid))

        type(ContactProfileHubActionId.EnterAddressKns.testTag, peer)
        clickTag(ContactProfileHubActionId.SaveAddressOnly.testTag)
        repeat(500) { if (standIns.ledger.accepted().none { tx -> tx.outputAddresses.any { it == peer } }) frames() }
        assertEquals(peer, runBlocking { database.contactDao().get(peer) }?.address)
        assertTrue(standIns.ledger.accepted().any { tx -> tx.outputAddresses.any { it == peer } })
    }

    @Test
    fun aStoredIncomingRequestIsAcceptedAndItsChatOpens() {
        val own = wallet()
        val peer = peer().address
        runBlocking { requests.upsert(request("req-in", peer, own.address, "Alice", "pending")) }
        start()
        click(alnemexText("Offene Anfragen"))
        click(alnemexText("Annehmen"))
        repeat(500) { if (runBlocking { requests.get("req-in") }?.status != "accepted") frames() }
        assertEquals("accepted", runBlocking { requests.get("req-in") }?.status)
        click(alnemexText("Verlauf"))
        click(alnemexText("Zum Chat"))
        waitFor { activity.getString(R.string.tab_chats) in texts() && alnemexText("Offene Anfragen") !in texts() && "Alice" in texts() }
    }

    @Test
    fun aFastDeclineIsRefusedAndAnAnsweredRequestIsRemovedFromTheHistory() {
        val own = wallet()
        runBlocking {
            requests.upsert(request("req-open", "kaspa:qalice", own.address, "Alice", "pending", "fast_open"))
            requests.upsert(request("req-done", "kaspa:qbob", own.address, "Bob", "rejected"))
        }
        start()
        awaitShown("1 " + alnemexText("offen") + " · 0 " + alnemexText("gesendet"))
        click(alnemexText("Offene Anfragen"))
        // Fast Push is off in this build, so the fast-origin decline is refused and the request stays open.
        click(alnemexText("Ablehnen"))
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(alnemexText("Anfrage konnte nicht abgelehnt werden."), ShadowToast.getTextOfLatestToast())
        assertEquals("pending", runBlocking { requests.get("req-open") }?.status)
        click(alnemexText("Verlauf"))
        waitFor { "Bob" in texts() && "Alice" !in texts() }
        click(alnemexText("Entfernen"))
        waitFor { "Bob" !in texts() }
        assertEquals(null, runBlocking { requests.get("req-done") })
    }

    @Test
    fun theRegisterListsAnotherWalletsEntryAndNotTheOwn() {
        val publish = PublicContactRegisterPublishService()
        wallet()
        runBlocking { publish.publish(repository, "Bertram", null, true) }
        wallet()
        runBlocking { publish.publish(repository, "Annika", null, true) }
        start()
        click(alnemexText("Profile finden"))
        waitFor { "Bertram" in texts() }
        assertTrue("Annika" !in texts())
    }

    @Test
    fun aScannedInviteCodeReachesTheInviteInbox() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        wallet()
        start()
        val owner = peer()
        val now = System.currentTimeMillis()
        val unsigned = ContactInviteV2(
            mode = ContactInviteV2Mode.Public, inviteId = "inv-scan", ownerAddress = owner.address,
            ownerIdentityPubkey = owner.publicKeyHex, ownerDisplayName = "Alice", capabilities = listOf("chat"),
            routeAliases = listOfNotNull(ContextualAliasPolicy.contactRequestInboxAlias(owner.address), ContextualAliasPolicy.modernReceiverBaseAlias(owner.address)),
            createdAtMillis = now, expiresAtMillis = now + 86_400_000L,
        )
        val invite = unsigned.copy(signature = NativeAlneMexCore.signRawUtf8Schnorr(owner.privateKeyHex, unsigned.signableCanonicalJson()))
        click(copy.get(ContactProfileHubTextKey.CtaScanQr))
        // The camera's detection is the scanner session's result callback.
        scannerCallback()(invite.deepLink())
        repeat(300) { if (ContactInviteDeepLinkInbox.requests.value == null) frames() }
        assertEquals("inv-scan", ContactInviteDeepLinkInbox.requests.value?.inviteId)
    }

    private fun request(key: String, peer: String, own: String, name: String, status: String, txId: String = "tx-$key") = ContactRequestEntity(
        requestKey = key, peerAddress = peer, requesterAddress = peer, targetAddress = own,
        knsDomain = null, displayName = name, bio = null, direction = "incoming", status = status,
        requestTxId = txId, requestBlockTimeMillis = 1L, responseTxId = null, responseBlockTimeMillis = null,
        updatedAtMillis = 1L, isProvisional = false, verificationDeadlineMillis = null,
    )

    /** The result callback of the camera session that the shown scanner registered with the activity's lifecycle. */
    @Suppress("UNCHECKED_CAST")
    private fun scannerCallback(): (String) -> Unit {
        val registry = activity.lifecycle as LifecycleRegistry
        val map = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }.get(registry)
        val observers = map.javaClass.superclass.getDeclaredMethod("iterator").apply { isAccessible = true }.invoke(map) as Iterator<Map.Entry<Any, Any>>
        val session = observers.asSequence().map { it.key }.mapNotNull { observer ->
            observer.javaClass.declaredFields.firstOrNull { it.type.simpleName == "AuthQrCameraSession" }?.apply { isAccessible = true }?.get(observer)
        }.first()
        return session.javaClass.getDeclaredField("onResult").apply { isAccessible = true }.get(session) as (String) -> Unit
    }

    private fun frames() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun roots(): List<SemanticsNode> {
        val views = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        return views.mapNotNull { runCatching { composeRoot(it).semanticsOwner.unmergedRootSemanticsNode }.getOrNull() }
    }

    private fun texts(): List<String> = roots().flatMap(::shownTexts)

    private fun find(match: (SemanticsNode) -> Boolean): SemanticsNode? =
        roots().reversed().firstNotNullOfOrNull { findNode(it, match) }

    private fun waitFor(condition: () -> Boolean) {
        repeat(500) { if (condition()) return else frames() }
        throw AssertionError("not shown in ${texts()}")
    }

    private fun await(match: (SemanticsNode) -> Boolean): SemanticsNode {
        repeat(500) { find(match)?.let { return it } ?: frames() }
        throw AssertionError("not shown in ${texts()}")
    }

    private fun awaitShown(text: String) = await { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
    }

    /** Clicks the node showing [text], scrolling the tab's list to it first where it lies below the screen. */
    private fun click(text: String) {
        repeat(6) { index ->
            if (find { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true } != null) return@repeat
            find { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }?.config?.get(SemanticsActions.ScrollToIndex)?.action?.invoke(index)
            frames()
        }
        clickNearest(awaitShown(text))
        frames()
    }

    private fun clickTag(tag: String) {
        clickNearest(await { node: SemanticsNode -> node.config.getOrNull(SemanticsProperties.TestTag) == tag })
        frames()
    }

    private fun type(tag: String, text: String) {
        val field = await { node: SemanticsNode -> node.config.getOrNull(SemanticsProperties.TestTag) == tag }
        val editable = findNode(field) { it.config.getOrNull(SemanticsActions.SetText) != null }!!
        editable.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frames()
    }
}
