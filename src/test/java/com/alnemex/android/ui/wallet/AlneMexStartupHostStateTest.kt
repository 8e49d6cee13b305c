/*
 * Exercises the startup host state. Each probeStarted and probeResolved call returns a state
 * value, which the tests chain and compare. A Ready probe mounts the app root even without a
 * wallet, and a Failed probe before any Ready mounts nothing. A Failed probe after a Ready keeps
 * the live wallet and records its attempt, and the next start clears that attempt. The cold-start
 * chat overview runtime returns its snapshot only for the wallet it was published for.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletSummary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AlneMexStartupHostStateTest {
    private val wallet = WalletSummary("kaspa:qexample", "ab", CoreNetwork.Mainnet, 1L)

    @Test
    fun aMountedWalletSurvivesAFailedRetryAndTheFailureClearsOnTheNextStart() {
        val mounted = AlneMexStartupHostState().probeStarted()
            .probeResolved(AlneMexStartupWalletProbe.Ready(attempt = 0, wallet = wallet))
        assertTrue(mounted.keepsAppMounted)
        // assertSame checks identity, so the live wallet is the very summary passed in the Ready
        // probe.
        assertSame(wallet, mounted.liveWallet?.wallet)

        val failed = mounted.probeStarted().probeResolved(AlneMexStartupWalletProbe.Failed(attempt = 1))
        assertEquals(mounted.liveWallet, failed.liveWallet)
        // failureAttempt takes the attempt number of the Failed probe, which is 1 here.
        assertEquals(1, failed.failureAttempt)
        // The next probeStarted clears the recorded failure to null.
        assertNull(failed.probeStarted().failureAttempt)
    }

    @Test
    fun aFirstLaunchWithoutAWalletStillMountsTheRootAndAFailureBeforeItMountsNothing() {
        // This resolves without a prior probeStarted, and attempt 0 fails before any wallet is
        // known.
        val firstFailure = AlneMexStartupHostState().probeResolved(AlneMexStartupWalletProbe.Failed(attempt = 0))
        assertFalse(firstFailure.keepsAppMounted)

        val newInstall = firstFailure.probeResolved(AlneMexStartupWalletProbe.Ready(attempt = 1, wallet = null))
        assertTrue(newInstall.keepsAppMounted)
        // The safe call passes both when there is no live wallet and when the live wallet holds
        // null.
        assertNull(newInstall.liveWallet?.wallet)
    }

    @Test
    fun theColdStartOverviewIsServedOnlyForItsOwnWallet() {
        AlneMexColdStartChatOverviewRuntime.publish(AlneMexColdStartChatOverview("kaspa:qexample", 3L, emptyList()))
        // The address matches ignoring case and the surrounding spaces, and the second argument
        // equals the published 3L.
        assertTrue(AlneMexColdStartChatOverviewRuntime.snapshotFor(" KASPA:QEXAMPLE ", 3L) != null)
        assertNull(AlneMexColdStartChatOverviewRuntime.snapshotFor("kaspa:qother"))
        // The same address with a different second value (4L instead of 3L) gets nothing.
        assertNull(AlneMexColdStartChatOverviewRuntime.snapshotFor("kaspa:qexample", 4L))
        assertNull(AlneMexColdStartChatOverviewRuntime.snapshotFor(null))
        // Publishing null empties the shared runtime, so later tests in the same process do not
        // see this overview.
        AlneMexColdStartChatOverviewRuntime.publish(null)
    }
}
