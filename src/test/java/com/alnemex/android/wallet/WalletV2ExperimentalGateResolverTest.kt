/*
 * Feeds WalletV2ExperimentalGateResolver hand-built activation snapshots that have no activation
 * record. An Inactive snapshot may be activated but refuses new risky operations on separate
 * addresses. An Active snapshot without its record is reported as an integrity failure: it refuses
 * both activation and new risky writes, but it still allows reads of an existing protected
 * capability.
 */
package com.alnemex.android.wallet

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WalletV2ExperimentalGateResolverTest {
    /**
     * Build flags shared by every snapshot: foundation and private receive on, mainnet
     * transactions off.
     */
    private val build = WalletV2FeatureConfiguration(
        foundationEnabled = true,
        mainnetTransactionsEnabled = false,
        privateReceiveEnabled = true,
    )
    private val root = "0b0e5f6c-4d1a-4b8e-9a43-6f1c2d3e4f50"

    @Test
    fun inactiveWalletMayActivateButActiveWithoutRecordKeepsOnlyProtectedReads() {
        val inactive = WalletV2ExperimentalGateResolver.resolve(snapshot(WalletV2ExperimentalActivationState.Inactive))
        assertTrue(inactive.canActivate)
        assertFalse(inactive.allows(WalletV2ExperimentalCapability.SeparateAddresses, WalletV2ExperimentalOperation.NewRisky))

        // State says Active but the activation record is missing: writes are locked.
        val broken = WalletV2ExperimentalGateResolver.resolve(
            snapshot(WalletV2ExperimentalActivationState.Active, setOf(WalletV2ExperimentalCapability.SeparateAddresses)),
        )
        assertTrue(broken.hasIntegrityFailure)
        assertFalse(broken.canActivate)
        assertFalse(broken.allows(WalletV2ExperimentalCapability.SeparateAddresses, WalletV2ExperimentalOperation.NewRisky))
        assertTrue(broken.allows(WalletV2ExperimentalCapability.SeparateAddresses, WalletV2ExperimentalOperation.ExistingRead))
    }

    /**
     * Every snapshot has the fixed root id and build flags, a null record and no emergency pause,
     * so only state and protected capabilities vary.
     */
    private fun snapshot(
        state: WalletV2ExperimentalActivationState,
        protected: Set<WalletV2ExperimentalCapability> = emptySet(),
    ) = WalletV2ExperimentalActivationSnapshot(
        state = state,
        walletRootId = root,
        record = null,
        buildConfiguration = build,
        protectedCapabilities = protected,
        emergencyMutationPaused = false,
    )
}
