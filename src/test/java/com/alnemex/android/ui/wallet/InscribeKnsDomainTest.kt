package com.alnemex.android.ui.wallet

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.KnsDomainInscribeService
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InscribeKnsDomainTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun aDomainIsCommittedAndRevealedOnTheNodeAndThenVerified() = runBlocking {
        val wallet = WalletRepository(activity).createWallet(CoreNetwork.Mainnet)!!.summary
        startStandIns(activity).use { standIns ->
            standIns.ledger.fund(wallet.address, 100_000_000_00L)
            val status = mutableStateOf("")
            // The KNS indexer's part: it enters the domain once the reveal is on the chain.
            launch {
                while (standIns.ledger.accepted().size < 2) delay(50)
                standIns.services.kns.registerDomain("mainnet", "alnemexpay", wallet.address)
            }
            inscribeKnsDomain(
                mutableStateOf(false), status, KnsDomainInscribeService(activity), mutableStateOf("AlneMexPay"),
                activity, wallet, wallet.address, this, mutableStateOf(0),
            )
            assertEquals(alnemexText("%s wurde bestellt und verifiziert.", "alnemexpay.kas"), status.value)
            val (commit, reveal) = standIns.ledger.accepted()
            // The reveal spends the commit's script-hash output and pays the 35 KAS fee of a long name.
            assertEquals(commit.id, reveal.tx.inputs.single().transactionId)
            assertEquals(3_500_000_000L, reveal.tx.outputs.single().amount)
        }
    }
}
