/*
 * Pushes the set of addresses the group timeline currently cares about to the avatar snapshot
 * runtime, together with the wallet address and the matching fallback labels.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.profile.AlneMexProfileAvatarSnapshotRuntime
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.flow.FlowCollector

internal class InterestCollector(
    private val groupTimelineAvatarConsumerId: String,
    private val wallet: WalletSummary?,
    private val groupTimelineAvatarFallbackLabels: Map<String, String>,
) : FlowCollector<Set<String>?> {
    override suspend fun emit(value: Set<String>?) {
        // Null is published as an empty interest set rather than skipped, unlike
        // FilteredSetCollector.
        val interestedAddresses = value.orEmpty()
        // Only labels whose address is in the current set are sent; for example, labels for A and
        // B with interests {A} send just A's label.
        AlneMexProfileAvatarSnapshotRuntime.updateInterests(
            consumerId = groupTimelineAvatarConsumerId,
            walletAddress = wallet?.address,
            stableOwnerAddresses = interestedAddresses,
            fallbackLabels =
                groupTimelineAvatarFallbackLabels.filterKeys { address ->
                    interestedAddresses.contains(address)
                },
        )
    }
}
