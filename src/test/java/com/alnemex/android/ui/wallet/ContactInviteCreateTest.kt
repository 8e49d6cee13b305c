/*
 * Makes the wallet's own contact invite link in the live and the public mode and checks that
 * `ContactInviteV2PendingPolicy.validate` accepts each of them at the current time.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The own invite, live and public, as the Requests tab makes it, is one that a receiver's invite inbox takes. */
@RunWith(RobolectricTestRunner::class)
class ContactInviteCreateTest {
    @Test
    fun theOwnInviteIsTakenByAReceiversInbox() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val wallet = WalletRepository(context).createWallet(CoreNetwork.Testnet)!!.summary
        for (mode in listOf(ContactInviteV2Mode.Live, ContactInviteV2Mode.Public)) {
            val link = makeAndroidContactInviteDeepLink(context, wallet, mode, false)
            // A non-null result means the link was accepted; the mode name labels a failure.
            assertNotNull(mode.name, ContactInviteV2PendingPolicy.validate(link, System.currentTimeMillis(), true))
        }
    }
}
