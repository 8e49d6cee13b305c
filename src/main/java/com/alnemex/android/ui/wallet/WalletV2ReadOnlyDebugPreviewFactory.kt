/*
 * Builds fixed testnet sample overviews for the read-only debug preview. Loaded gives every
 * compartment one address, Empty keeps all compartments with no addresses and no persisted root,
 * and Error yields null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletReadOnlyAddress
import com.alnemex.android.wallet.WalletReadOnlyCompartment
import com.alnemex.android.wallet.WalletReadOnlyCompartmentSummary
import com.alnemex.android.wallet.WalletReadOnlyOverview

internal object WalletV2ReadOnlyDebugPreviewFactory {
    /**
     * The when covers every enum entry without an else, so a new preview mode will not compile
     * until it is mapped here.
     */
    fun overview(mode: WalletV2ReadOnlyDebugPreviewMode): WalletReadOnlyOverview? = when (mode) {
        WalletV2ReadOnlyDebugPreviewMode.Loaded -> overview(includeAddresses = true)
        WalletV2ReadOnlyDebugPreviewMode.Empty -> overview(includeAddresses = false)
        WalletV2ReadOnlyDebugPreviewMode.Error -> null
    }

    private fun overview(includeAddresses: Boolean): WalletReadOnlyOverview {
        val network = CoreNetwork.Testnet
        // hasPersistedRoot follows includeAddresses, and the compartments come out in
        // WalletReadOnlyCompartment.entries order, one summary per entry.
        return WalletReadOnlyOverview(
            network = network,
            hasPersistedRoot = includeAddresses,
            compartments = WalletReadOnlyCompartment.entries.mapIndexed { index, compartment ->
                WalletReadOnlyCompartmentSummary(
                    compartment = compartment,
                    addresses = if (!includeAddresses) {
                        // Empty keeps every compartment but gives none an address, matching
                        // hasPersistedRoot = false.
                        emptyList()
                    } else {
                        // One address per compartment, numbered by its entry position. The third
                        // entry gets index 2 and an address of 52 zeros followed by "2".
                        listOf(
                            WalletReadOnlyAddress(
                                address = "kaspatest:q31c${"0".repeat(52) + index}",
                                account = 0,
                                chain = 0,
                                index = index,
                            ),
                        )
                    },
                )
            },
        )
    }
}
