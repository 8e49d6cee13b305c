package com.alnemex.android.wallet

import androidx.activity.ComponentActivity
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.startStandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app starts with the node setting that the Network panel saved (here: the node stand-in's fixed endpoint). */
@RunWith(RobolectricTestRunner::class)
class KaspaNodeStartSettingTest {
    @Test
    fun theAppStartsWithTheSavedNodeSetting() = runBlocking {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        startStandIns(activity).use { standIns ->
            // A new process holds the default (the pool) until its start reads the saved setting.
            KaspaNodeRuntimeSettings.update(KaspaNodeClientSettings())
            RuntimeEnvironment.getApplication().onCreate()
            val address = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
            standIns.ledger.fund(address, 70_000L)
            assertEquals(70_000UL, KaspaGrpcNodeClient().fetchUtxos(address).sumOf { it.amountSompi })
        }
    }
}
