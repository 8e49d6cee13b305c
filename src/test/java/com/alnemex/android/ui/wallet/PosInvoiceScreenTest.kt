package com.alnemex.android.ui.wallet

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.LocalJsonServer
import com.alnemex.android.LocalKaspaNode
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.findNode
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pos.PosInvoiceHistoryStore
import com.alnemex.android.pos.PosPendingInvoiceStore
import com.alnemex.android.routeAlneMexIntent
import com.alnemex.android.shownTexts
import com.alnemex.android.wallet.KaspaNodeClientSettings
import com.alnemex.android.wallet.KaspaNodeConnectionMode
import com.alnemex.android.wallet.KaspaNodeSettingsStore
import com.alnemex.android.wallet.WalletRepository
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
    fun anOpenInvoiceIsPaidOnTheNodeAndMarkedCompleteWhileAnExpiredOneIsRefused() {
        val repository = WalletRepository(activity)
        val wallet = runBlocking { repository.createWallet(CoreNetwork.Testnet)!!.summary }
        val merchant = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
        fun invoice(id: String, status: String) = """{"invoice":{"invoiceId":"$id","title":"Tee","merchantDisplayName":"Cafe",
            "recipientAddress":"$merchant","amountSompi":"150000000","status":"$status","network":"testnet"}}"""
        LocalKaspaNode(mapOf(wallet.address to 500_000_000L)).use { node ->
            LocalJsonServer { method, path ->
                when {
                    method == "POST" -> 200 to """{"invoice":{"invoiceId":"INV-1","title":"Tee","merchantDisplayName":"Cafe",
                        "recipientAddress":"$merchant","amountSompi":"150000000","status":"paid","network":"testnet","transactionId":"done"}}"""
                    path.endsWith("INV-1") -> 200 to invoice("INV-1", "open")
                    else -> 200 to invoice("INV-2", "expired")
                }
            }.use { pos ->
                KaspaNodeSettingsStore(activity).save(KaspaNodeClientSettings(KaspaNodeConnectionMode.FixedEndpoint, node.endpoint))
                // A POS link that MainActivity routes waits in the POS inbox, and the screen takes it.
                assertTrue(routeAlneMexIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse("https://pos.alnemex.app/pay?invoiceId=INV-9"))))
                activity.setContent { Column { PosInvoiceScreen(repository) } }
                assertTrue("${texts()}", alnemexText("POS-Rechnung erkannt") in texts())
                assertEquals(null, PosPendingInvoiceStore.consume(activity))

                open("${pos.baseUrl}/api/payment-invoices/v1/invoices/INV-2")
                click(alnemexText("Bezahlen"))
                // The service refuses an invoice that is not open before it spends anything.
                assertTrue("${texts()}", alnemexText("POS-Zahlung fehlgeschlagen.") in texts())
                assertTrue(node.submitted.isEmpty() && pos.requests.none { it.startsWith("POST") })

                open("${pos.baseUrl}/api/payment-invoices/v1/invoices/INV-1")
                click(alnemexText("Bezahlen"))
                waitFor { pos.requests.any { it.startsWith("POST") } }
                assertEquals(1, node.submitted.size)
                assertTrue(node.submitted.single().outputsList.any { it.amount == 150_000_000L })
                assertTrue(pos.requests.last(), pos.requests.last().startsWith("POST /api/payment-invoices/v1/invoices/INV-1/complete"))
                waitFor { PosInvoiceHistoryStore(activity).load().any { it.invoiceId == "INV-1" && it.status == "paid" } }
            }
        }
    }

    private fun open(link: String) {
        val field = requireNotNull(findNode(root()) { it.config.getOrNull(SemanticsActions.SetText) != null })
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(link))
        click(alnemexText("Rechnung laden"))
        waitFor { alnemexText("Bezahlen") in texts() }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("${texts()}", condition())
    }

    private fun click(text: String) {
        clickNearest(requireNotNull(findNode(root()) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }) { "no $text in ${texts()}" })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(): List<String> = shownTexts(root())

    private fun root(): SemanticsNode {
        shadowOf(Looper.getMainLooper()).idle()
        return composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode
    }
}
