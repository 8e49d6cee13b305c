/*
 * Checks that the POS invoice screen refuses to pay an expired invoice before any transaction
 * reaches the ledger. A POS link goes through routeAlneMexIntent into the pending-invoice store,
 * and PosInvoiceScreen takes it when composed. The test then drives the screen by clicking shown
 * texts. The helpers share one pattern: each idles the main looper before reading or after acting,
 * so Compose work and posted results are applied before the semantics tree is read.
 */
package com.alnemex.android.ui.wallet

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.findNode
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pos.PosPendingInvoiceStore
import com.alnemex.android.routeAlneMexIntent
import com.alnemex.android.shownTexts
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PosInvoiceScreenTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun anExpiredInvoiceIsRefusedBeforeAnythingIsSpent() {
        val repository = WalletRepository(activity)
        val wallet = runBlocking { repository.createWallet(CoreNetwork.Testnet)!!.summary }
        val merchant = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
        startStandIns(activity).use { standIns ->
            standIns.ledger.fund(wallet.address, 500_000_000L)
            val invoices = standIns.services.invoices
            // An expiry one second in the past makes the invoice already expired by the time the
            // screen loads it.
            val expired = invoices.createInvoice("Kuchen", merchant, 90_000_000L, "testnet", Instant.now().minusSeconds(1))
            // A POS link that MainActivity routes waits in the POS inbox, and the screen takes it.
            assertTrue(routeAlneMexIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse("https://pos.alnemex.app/pay?invoiceId=$expired"))))
            activity.setContent { Column { PosInvoiceScreen(repository) } }
            // The store is already empty here because composing the screen consumed the routed
            // invoice.
            assertEquals(null, PosPendingInvoiceStore.consume(activity))

            click(alnemexText("Rechnung laden"))
            waitFor { alnemexText("Status") + ": expired" in texts() }
            click(alnemexText("Bezahlen"))
            // The service refuses an invoice that is not open before it spends anything.
            waitFor { alnemexText("POS-Zahlung fehlgeschlagen.") in texts() }
            assertTrue(standIns.ledger.accepted().isEmpty())
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms for up to 20 seconds, idling the main looper each round. The condition
        // is checked once more after the loop, so the assertion reports the final state with the
        // shown texts as its message.
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("${texts()}", condition())
    }

    private fun click(text: String) {
        // Matches a node whose Text semantics hold exactly this string; if none is found, it fails
        // with the texts on screen.
        clickNearest(requireNotNull(findNode(root()) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }) { "no $text in ${texts()}" })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(): List<String> = shownTexts(root())

    private fun root(): SemanticsNode {
        // Idling first applies pending recompositions, so the tree read below reflects the latest
        // state.
        shadowOf(Looper.getMainLooper()).idle()
        return composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode
    }
}
