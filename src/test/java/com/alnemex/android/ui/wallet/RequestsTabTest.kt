package com.alnemex.android.ui.wallet

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alnemex.android.R
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pos.PaymentInvoiceLinkSource
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.findNode
import com.alnemex.android.shownTexts

@RunWith(RobolectricTestRunner::class)
class RequestsTabTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val requests = ContactRequestRepository(AlneMexDatabaseProvider.get(activity.applicationContext))

    private fun request(key: String, peer: String, name: String, status: String, txId: String) = ContactRequestEntity(
        requestKey = key, peerAddress = peer, requesterAddress = peer, targetAddress = "kaspa:qexample",
        knsDomain = null, displayName = name, bio = null, direction = "incoming", status = status,
        requestTxId = txId, requestBlockTimeMillis = 1L, responseTxId = null, responseBlockTimeMillis = null,
        updatedAtMillis = 1L, isProvisional = false, verificationDeadlineMillis = null,
    )

    @Test
    fun storedIncomingRequestsShowAndARejectedOneIsRemovedThroughItsCard() {
        runBlocking {
            requests.upsert(request("req-open", "kaspa:qalice", "Alice", "pending", "fast_open"))
            requests.upsert(request("req-done", "kaspa:qbob", "Bob", "rejected", "tx-done"))
        }
        val wallet = WalletSummary("kaspa:qexample", "ab", CoreNetwork.Mainnet, 1L)
        activity.setContent {
            AlneMexApp(
                WalletRepository(activity.applicationContext), AlneMexAppStartupContract(AlneMexStartupLiveWallet(0, wallet), null) {},
                null, PushRegistrationUiState.idle, null, null, PaymentInvoiceLinkSource.DeepLink, 0, null, 0, 0, null,
                AlneMexAppCallbacks.Empty,
            )
        }
        click(activity.getString(R.string.tab_requests))
        val overview = "1 " + alnemexText("offen") + " · 0 " + alnemexText("gesendet")
        waitFor { overview in texts() }

        click(alnemexText("Offene Anfragen"))
        assertTrue(texts().toString(), "Alice" in texts())
        // Fast Push is off in this build, so the fast-origin decline is refused and the request stays open.
        click(alnemexText("Ablehnen"))
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(alnemexText("Anfrage konnte nicht abgelehnt werden."), ShadowToast.getTextOfLatestToast())
        assertEquals("pending", runBlocking { requests.get("req-open") }?.status)

        // The history is the tab's last item, below the small test screen.
        scrollToItem(3)
        click(alnemexText("Verlauf"))
        assertTrue(texts().toString(), "Bob" in texts() && "Alice" !in texts())
        click(alnemexText("Entfernen"))
        waitFor { "Bob" !in texts() }
        assertEquals(null, runBlocking { requests.get("req-done") })
        assertNotNull(runBlocking { requests.get("req-open") })
    }

    private fun scrollToItem(index: Int) {
        requireNotNull(findNode(root()) { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }).config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(250) {
            if (condition()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        throw AssertionError("timed out; shown: ${texts()}")
    }

    /** Clicks the nearest clickable ancestor of the node showing [text]. */
    private fun click(text: String) {
        val shown = requireNotNull(findNode(root()) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }) {
            "no $text in ${texts()}"
        }
        clickNearest(shown)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(): List<String> = shownTexts(root())

    private fun root(): SemanticsNode {
        shadowOf(Looper.getMainLooper()).idle()
        return composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode
    }
}
