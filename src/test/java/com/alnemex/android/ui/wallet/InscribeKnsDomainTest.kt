/*
 * Orders a KNS domain through the key tab of MainActivity and follows it through verification,
 * setting it as primary, a profile save and a transfer, against the ledger and KNS service that
 * startStandIns runs. A daemon thread registers the domain once two transactions are accepted.
 * This plays the indexer, because the order waits for that registration before it shows the domain
 * as verified. After each step the test waits for a status text, then counts or inspects the
 * ledger's accepted transactions, whose totals add up across steps.
 */
package com.alnemex.android.ui.wallet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.MainActivity
import com.alnemex.android.composeRoot
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.findNode
import com.alnemex.android.shownTexts
import com.alnemex.android.R
import com.alnemex.android.clickText
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.settle
import com.alnemex.android.startStandIns
import com.alnemex.android.typeText
import com.alnemex.android.wallet.WalletRepository
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InscribeKnsDomainTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Started per test instance and closed after each test.
     */
    private val standIns = startStandIns(context)

    @After
    fun stop() = standIns.close()

    @Test
    fun aDomainOrderedOnHomeIsVerifiedThenSetAsPrimaryGivenAProfileAndTransferred() {
        val wallet = runBlocking { WalletRepository(context).createWallet(CoreNetwork.Mainnet)!!.summary }
        // Since 35 KAS is written as 3_500_000_000 below, this funds the wallet with 100 KAS.
        standIns.ledger.fund(wallet.address, 100_000_000_00L)
        // The KNS indexer's part: it enters the domain once the reveal is on the chain.
        thread(isDaemon = true) {
            // Waits for the commit and the reveal before entering the domain.
            while (standIns.ledger.accepted().size < 2) Thread.sleep(50)
            standIns.services.kns.registerDomain("mainnet", "alnemexpay", wallet.address)
        }
        pacedFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(activity, activity.getString(R.string.tab_key))
        clickText(activity, alnemexText("KNS-Verwaltung"))
        // The name is typed in mixed case, and the verified status shows it in lower case with the
        // .kas suffix.
        typeText(activity, "AlneMexPay")
        clickText(activity, alnemexText("KNS-Domain bestellen"))
        val verified = alnemexText("%s wurde bestellt und verifiziert.", "alnemexpay.kas")
        settle(activity) { texts -> texts.firstOrNull { it == verified } }
        // Takes the first two accepted transactions, the commit and then the reveal.
        val (commit, reveal) = standIns.ledger.accepted()
        // The reveal spends the commit's script-hash output and pays the 35 KAS fee of a long name.
        assertEquals(commit.id, reveal.tx.inputs.single().transactionId)
        // The reveal pays a single output of 35 KAS.
        assertEquals(3_500_000_000L, reveal.tx.outputs.single().amount)

        // The profile lists the domain, set as primary through the KNS API.
        clickText(activity, alnemexText("Als Primary"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Primary Domain") + ": alnemexpay.kas" } }

        // Its profile: an avatar uploaded to the KNS API, then written on chain with a bio.
        clickText(activity, alnemexText("Avatar Upload"))
        // The avatar upload opens a picker, and it is answered with a small file written to a
        // temporary path.
        val picker = settle(activity) { shadowOf(activity).nextStartedActivityForResult }
        val image = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 1, 2, 3)) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Avatar hochgeladen. Speichern schreibt ihn auf KNS.") } }
        type(activity, alnemexText("Bio"), "Kaspa")
        clickText(activity, alnemexText("Speichern"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("%d KNS-Feld(er) gespeichert.", 2) } }
        // Four more transactions have been accepted since the order's two, from the save of the
        // two fields.
        assertEquals(6, standIns.ledger.accepted().size)

        // A fresh Mainnet address is the target, which matches the network of the wallet.
        type(activity, alnemexText("Transfer an Adresse oder KNS"), NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Mainnet).address)
        clickText(activity, alnemexText("Transferieren"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("KNS-Domain transferiert.") } }
        // The transfer adds two more accepted transactions to the six before it.
        assertEquals(8, standIns.ledger.accepted().size)
    }

    /**
     * Retries the whole node search inside settle until an editable node with the label appears,
     * then sets its text.
     */
    private fun type(activity: Activity, label: String, text: String) {
        settle(activity) { findNode(composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode) { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && label in shownTexts(node)
        } }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }
}
