package com.alnemex.android.push

import androidx.activity.ComponentActivity
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The wallet's push token registration against the push indexer stand-in, which checks the wallet's signature. */
@RunWith(RobolectricTestRunner::class)
class PushRegistrationStandInTest {
    @Test
    fun aWalletRegistersItsPushTokenAndShowsAsRegistered() = runBlocking {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        startStandIns(activity).use {
            val repository = WalletRepository(activity)
            val wallet = repository.createWallet(CoreNetwork.Testnet)!!.summary
            assertTrue(PushRegistrationManager.registerFcmToken(repository, "token-1").registered)
            val status = PushRegistrationClient().peerStatusByWalletAddress(wallet.address)
            // The two values are paired so that one assertion checks both that the wallet is
            // registered and that it has a single device.
            assertEquals(true to 1, status.registered to status.deviceCount)
        }
    }
}
