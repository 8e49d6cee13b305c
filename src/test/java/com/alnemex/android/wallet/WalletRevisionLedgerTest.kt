/*
 * Checks that WalletRevisionLedger, persisted through
 * SharedPreferencesWalletRevisionLedgerBackend, never hands out a revision lower than one it gave
 * before. This holds even for a new ledger over the same preferences whose clock is earlier. A
 * binding that is not in the expected form is rejected as InvalidIdentity.
 */
package com.alnemex.android.wallet

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletRevisionLedgerTest {
    @Test
    fun revisionsOnlyMoveForwardAcrossRestartsAndMalformedBindingIsRejected() {
        // 64 lowercase hex characters; the uppercase copy of the same value is refused at the end.
        val binding = "0f".repeat(32)
        val first = WalletRevisionLedger(SharedPreferencesWalletRevisionLedgerBackend(RuntimeEnvironment.getApplication()))
        assertEquals(WalletGuardResult.Allowed(1_000L), first.allocateNew(binding, nowMillis = 1_000L))

        // A fresh ledger over the same preferences, with the clock set back, still moves forward.
        val restarted = WalletRevisionLedger(SharedPreferencesWalletRevisionLedgerBackend(RuntimeEnvironment.getApplication()))
        // nowMillis 500 is below the stored 1_000, so the ledger returns the last revision plus
        // one, 1_001.
        assertEquals(WalletGuardResult.Allowed(1_001L), restarted.allocateNew(binding, nowMillis = 500L))

        assertEquals(
            WalletGuardResult.GuardRejected(WalletGuardRejection.InvalidIdentity),
            restarted.allocateNew(binding.uppercase(), nowMillis = 2_000L),
        )
    }
}
