/*
 * Stores a direct invite link as pending only while this ingress generation is current and the
 * growth gate policy allows ingestion.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthDirectInviteLink
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.growth.GrowthGateStore
import com.alnemex.android.growth.GrowthPendingInvite
import com.alnemex.android.growth.GrowthPendingInviteIngestPolicy
import com.alnemex.android.growth.GrowthPendingInviteIngestor
import com.alnemex.android.growth.GrowthPendingInviteIngressCoordinator
import com.alnemex.android.growth.GrowthPendingInviteStore

internal suspend fun ingestGrowthDirectInvitePending(
    provider: GrowthGateSnapshotProvider,
    processIngressGeneration: Long,
    store: GrowthPendingInviteStore,
    link: GrowthDirectInviteLink
): GrowthPendingInvite? {
    val snapshot = GrowthGateStore(provider).currentSnapshot()
    val stillCurrent = GrowthPendingInviteIngressCoordinator.isCurrent(processIngressGeneration)
    // Returns null without touching the store when the generation is no longer current or the gate
    // snapshot rejects ingestion.
    if (!stillCurrent || !GrowthPendingInviteIngestPolicy.shouldIngest(snapshot)) return null

    // The ingestor gets a lambda that rereads the generation and a fresh gate snapshot, so both
    // checks can be repeated after this first one.
    return GrowthPendingInviteIngestor(store).ingest(
        link = link,
        snapshot = snapshot,
        nowMillis = System.currentTimeMillis(),
        isCurrent = {
            GrowthPendingInviteIngressCoordinator.isCurrent(processIngressGeneration) &&
                GrowthPendingInviteIngestPolicy.shouldIngest(GrowthGateStore(provider).currentSnapshot())
        }
    )
}
