package com.alnemex.android.ui.wallet

import android.Manifest
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.LifecycleRegistry
import com.alnemex.android.R
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.findNode
import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.i18n.ContactProfileHubText
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.pos.PaymentInvoiceLinkSource
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.push.PushRegistrationUiState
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Requests tab's contact entry points through the root (AlneMexApp → HomeState) against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HomeRequestsTabTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val standIns = startStandIns(activity)
    private val database = AlneMexDatabaseProvider.get(activity)
    private val repository = WalletRepository(activity)
    private val copy = ContactProfileHubText.copy(AlneMexAppLanguage.System)

    @After
    fun stop() = standIns.close()

    private fun start() = runBlocking { repository.createWallet(CoreNetwork.Testnet)!!.summary }.also { wallet ->
        standIns.ledger.fund(wallet.address, 50_000_000L)
        activity.setContent {
            AlneMexApp(
                repository, AlneMexAppStartupContract(AlneMexStartupLiveWallet(0, wallet), null) {}, null,
                PushRegistrationUiState.idle, null, null, PaymentInvoiceLinkSource.DeepLink, 0, null, 0, 0, null,
                AlneMexAppCallbacks.Empty,
            )
        }
        click(activity.getString(R.string.tab_requests))
    }

    @Test
    fun aNonKaspaAddressIsRefusedAndAKaspaAddressIsSavedWithItsRequestInTheOutbox() {
        start()
        val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
        click(copy.get(ContactProfileHubTextKey.HubTitle))
        clickTag(ContactProfileHubActionId.ChooseAddressKns.testTag)
        type(ContactProfileHubActionId.EnterAddressKns.testTag, "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq")
        clickTag(ContactProfileHubActionId.SaveAddressOnly.testTag)
        awaitShown(copy.get(ContactProfileHubTextKey.AddressInvalid))

        type(ContactProfileHubActionId.EnterAddressKns.testTag, peer)
        clickTag(ContactProfileHubActionId.SaveAddressOnly.testTag)
        repeat(500) { if (runBlocking { database.outboxMessageDao().listOutbox() }.isEmpty() && standIns.ledger.accepted().isEmpty()) frames() }
        assertEquals(peer, runBlocking { database.contactDao().get(peer) }?.address)
        assertTrue(runBlocking { database.outboxMessageDao().listOutbox() }.isNotEmpty() || standIns.ledger.accepted().isNotEmpty())
    }

    @Test
    fun aScannedInviteCodeReachesTheInviteInbox() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        start()
        val owner = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet)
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
        shadowOf(Looper.getMainLooper()).idle()
        val views = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        return views.mapNotNull { runCatching { composeRoot(it).semanticsOwner.unmergedRootSemanticsNode }.getOrNull() }
    }

    private fun find(match: (SemanticsNode) -> Boolean): SemanticsNode? =
        roots().reversed().firstNotNullOfOrNull { findNode(it, match) }

    private fun await(match: (SemanticsNode) -> Boolean): SemanticsNode {
        repeat(150) { find(match)?.let { return it } ?: frames() }
        throw AssertionError("not shown")
    }

    private fun awaitShown(text: String) = await { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    private fun click(text: String) {
        clickNearest(awaitShown(text))
        frames()
    }

    private fun clickTag(tag: String) {
        clickNearest(await { it.config.getOrNull(SemanticsProperties.TestTag) == tag })
        frames()
    }

    private fun type(tag: String, text: String) {
        val field = await { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        val editable = findNode(field) { it.config.getOrNull(SemanticsActions.SetText) != null }!!
        editable.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frames()
    }
}
