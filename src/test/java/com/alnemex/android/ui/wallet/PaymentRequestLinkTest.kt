package com.alnemex.android.ui.wallet

import android.content.Intent
import android.net.Uri
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickText
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.pos.PosInvoiceHistoryStore
import com.alnemex.android.settle
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A payment-request link (the web form `/payment-request` of the POS invoice links) that Android
 * hands to MainActivity goes through the deep-link router to the POS invoice screen, which loads
 * and pays it; the Wallet V2 payment requests stay behind the privileged activation.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentRequestLinkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIns = startStandIns(context)

    @After
    fun stop() = standIns.close()

    @Test
    fun aPaymentRequestLinkIsRoutedToTheInvoiceScreenAndPaidWhileWalletV2RequestsAreRefused() {
        val wallet = runBlocking { WalletRepository(context).createWallet(CoreNetwork.Testnet)!!.summary }
        val merchant = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
        standIns.ledger.fund(wallet.address, 500_000_000L)
        val invoice = standIns.services.invoices.createInvoice("Tee", merchant, 150_000_000L, "testnet", Instant.now().plusSeconds(600))
        pacedFrames()
        val link = "https://alnemex.app/payment-request?invoiceId=$invoice"
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

        clickText(activity, activity.getString(R.string.tab_key))
        clickText(activity, alnemexText("POS-Rechnung"))
        // The screen takes the link that MainActivity left in the POS inbox.
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("POS-Rechnung erkannt") } }
        clickText(activity, alnemexText("Rechnung laden"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Status") + ": open" } }
        clickText(activity, alnemexText("Bezahlen"))
        val history = PosInvoiceHistoryStore(context)
        settle(activity) { history.load().firstOrNull { it.invoiceId == invoice && it.status == "paid" } }
        assertEquals(150_000_000L, standIns.ledger.paidTo(standIns.ledger.accepted().single().id, merchant))

        // The Wallet V2 requests (composer, link, admission) wait for the experimental activation,
        // which AlneMexPrivilegedWalletAuthorization refuses to this wallet.
        clickText(activity, alnemexText("Zurueck"))
        clickText(activity, alnemexText("Experimentelles"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText(WalletV2ExperimentalSettingsText.AuthorizedWalletsOnly) } }
    }
}
