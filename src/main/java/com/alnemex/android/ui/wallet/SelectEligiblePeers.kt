/*
 * Hands the contact peers and the address-only peer set to the scheduler and returns the eligible
 * peer list it produces.
 */
package com.alnemex.android.ui.wallet

    internal fun selectEligiblePeers(
        dormantCatchupScheduler: KasiaDormantCatchupScheduler,
        contactPeerAddresses: List<String>,
        addressOnlyPeerAddresses: Set<String>,
    ): List<String> =
        dormantCatchupScheduler.eligiblePeers(
            contactPeerAddresses = contactPeerAddresses,
            addressOnlyPeerAddresses = addressOnlyPeerAddresses,
        )
