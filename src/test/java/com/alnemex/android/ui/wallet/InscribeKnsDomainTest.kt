package com.alnemex.android.ui.wallet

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
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InscribeKnsDomainTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIns = startStandIns(context)

    @After
    fun stop() = standIns.close()

    @Test
    fun aDomainOrderedOnHomeIsCommittedRevealedAndVerifiedThenSetAsPrimaryAndTransferred() {
        val wallet = runBlocking { WalletRepository(context).createWallet(CoreNetwork.Mainnet)!!.summary }
        standIns.ledger.fund(wallet.address, 100_000_000_00L)
        // The KNS indexer's part: it enters the domain once the reveal is on the chain.
        thread(isDaemon = true) {
            while (standIns.ledger.accepted().size < 2) Thread.sleep(50)
            standIns.services.kns.registerDomain("mainnet", "alnemexpay", wallet.address)
        }
        pacedFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(activity, activity.getString(R.string.tab_key))
        clickText(activity, alnemexText("KNS-Verwaltung"))
        typeText(activity, "AlneMexPay")
        clickText(activity, alnemexText("KNS-Domain bestellen"))
        val verified = alnemexText("%s wurde bestellt und verifiziert.", "alnemexpay.kas")
        settle(activity) { texts -> texts.firstOrNull { it == verified } }
        val (commit, reveal) = standIns.ledger.accepted()
        // The reveal spends the commit's script-hash output and pays the 35 KAS fee of a long name.
        assertEquals(commit.id, reveal.tx.inputs.single().transactionId)
        assertEquals(3_500_000_000L, reveal.tx.outputs.single().amount)

        // The profile lists the domain: set as primary through the KNS API, then transferred on chain.
        clickText(activity, alnemexText("Als Primary"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Primary Domain") + ": alnemexpay.kas" } }
        val recipient = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Mainnet).address
        settle(activity) { findNode(composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode) { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && alnemexText("Transfer an Adresse oder KNS") in shownTexts(node)
        } }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(recipient))
        clickText(activity, alnemexText("Transferieren"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("KNS-Domain transferiert.") } }
        assertEquals(4, standIns.ledger.accepted().size)
    }
}
