/*
 * Installs WalletV2ExperimentalProcessBootstrap with a context whose preferences throw on open,
 * then waits for the presentation runtime to publish a Ready phase. The test expects that Ready
 * state to carry an IntegrityFailure snapshot. A storage failure at bootstrap must therefore still
 * reach Ready, in the locked-down state, rather than leave the runtime without a state.
 */
package com.alnemex.android.wallet

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalletV2ExperimentalProcessBootstrapTest {
    @Test
    fun storeThatCannotOpenStillPublishesTheLockedDownSnapshot() = runBlocking {
        // Stored preferences cannot be opened, as before the user first unlocks the device.
        val locked = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            // Returning the wrapper itself keeps every lookup through getApplicationContext on
            // this object, so each preferences request reaches the throwing override.
            override fun getApplicationContext(): Context = this
            override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences =
                throw IllegalStateException("credential storage is locked")
        }
        WalletV2ExperimentalProcessBootstrap.install(locked)
        // Ten seconds bounds the wait, so a bootstrap that never reaches Ready fails the test
        // instead of hanging it.
        val published = withTimeout(10_000) {
            WalletV2ExperimentalPresentationRuntime.states.first {
                it.phase == WalletV2ExperimentalRuntimePhase.Ready
            }
        }
        assertEquals(WalletV2ExperimentalActivationState.IntegrityFailure, published.snapshot.state)
    }
}
