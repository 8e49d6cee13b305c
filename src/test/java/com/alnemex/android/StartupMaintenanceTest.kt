/*
 * Creates a testnet wallet and a pending incoming contact request, starts MainActivity, and polls
 * the repository until that request's status becomes "expired". Each turn of the loop advances the
 * main looper by 20 ms, reads the status, and sleeps 20 ms so work on other threads can move on.
 * After 500 turns, about 10 s of real sleep, the assertion reports the last status read.
 */
package com.alnemex.android

import android.os.Looper
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The start-up maintenance that MainActivity runs once a wallet is there (a start of its own, as each start is a process). */
@RunWith(RobolectricTestRunner::class)
class StartupMaintenanceTest {
    @Test
    fun aStartWithAWalletExpiresAStaleIncomingContactRequest() {
        val app = RuntimeEnvironment.getApplication()
        val requests = ContactRequestRepository(AlneMexDatabaseProvider.get(app))
        // runBlocking makes the wallet and the request exist before the activity starts.
        runBlocking {
            WalletRepository(app).createWallet(CoreNetwork.Testnet)
            // Timestamps of 1 ms after the epoch make this request as old as it can be.
            requests.upsert(
                ContactRequestEntity(
                    requestKey = "req-old", peerAddress = "kaspatest:qalice", requesterAddress = "kaspatest:qalice",
                    targetAddress = "kaspatest:qme", knsDomain = null, displayName = "Alice", bio = null,
                    direction = "incoming", status = "pending", requestTxId = "tx-old", requestBlockTimeMillis = 1L,
                    responseTxId = null, responseBlockTimeMillis = null, updatedAtMillis = 1L, isProvisional = false,
                    verificationDeadlineMillis = null,
                ),
            )
        }
        // setup() drives create, start and resume, which launches MainActivity's start-up work;
        // the activity itself is not kept.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var status: String? = null
        for (attempt in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Reads the stored row directly; a missing row gives a null status.
            status = runBlocking { requests.get("req-old") }?.status
            if (status == "expired") break
            Thread.sleep(20)
        }
        // If the loop ran out, status holds the last value read, and the failure message shows it.
        assertEquals("expired", status)
    }
}
