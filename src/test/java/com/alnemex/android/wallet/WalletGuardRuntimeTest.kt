package com.alnemex.android.wallet

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalletGuardRuntimeTest {
    @Test
    fun growthGateOffKeepsLegacyPathAndNestedTransitionsDoNotRelock() = runBlocking {
        val ledger = WalletRevisionLedger(SharedPreferencesWalletRevisionLedgerBackend(RuntimeEnvironment.getApplication()))
        // The default policy reads the growth bridge; with no growth runtime installed it is off.
        val runtime = WalletGuardRuntime(ActiveWalletGuardAuthority(), ledger)
        assertEquals("legacy", runtime.withSafetyLifecycleTransition({ "legacy" }, { "guarded" }))

        // A transition nested in another runs inline instead of waiting on the held lock.
        val nested = withTimeout(5_000L) {
            runtime.withPassiveSafetyLifecycleTransition {
                runtime.withSafetyLifecycleTransition({ "legacy" }, { "guarded" })
            }
        }
        assertEquals("legacy", nested)

        // A failing passive block is passed on after the authority is invalidated.
        val failure = runCatching {
            runtime.withPassiveSafetyLifecycleTransition<Unit> { error("bad block") }
        }.exceptionOrNull()
        assertTrue(failure is IllegalStateException)
        assertEquals(null, runtime.authority.currentHandle())
    }
}
