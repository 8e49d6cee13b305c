/*
 * Decides whether a pending growth invite should be ingested and, if so, ingests or loads it,
 * returning that decision paired with the invite or null. The gate snapshot is read once to
 * decide. It is read again inside the callback handed to the ingestor, together with two
 * generation checks, so work begun for an outdated load or ingress can be seen as stale.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthDirectInviteLink
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.growth.GrowthGateStore
import com.alnemex.android.growth.GrowthPendingInvite
import com.alnemex.android.growth.GrowthPendingInviteIngestPolicy
import com.alnemex.android.growth.GrowthPendingInviteIngestor
import com.alnemex.android.growth.GrowthPendingInviteIngressCoordinator
import com.alnemex.android.growth.GrowthPendingInviteLoadCoordinator
import com.alnemex.android.growth.GrowthPendingInviteStore

internal suspend fun ingestPendingInvite(
    effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    growthPendingInviteStore: GrowthPendingInviteStore,
    directLinkForIngest: GrowthDirectInviteLink?,
    growthPendingLoadCoordinator: GrowthPendingInviteLoadCoordinator,
    loadGeneration: Long,
    processIngressGeneration: Long,
): Pair<Boolean, GrowthPendingInvite?> {
    val snapshot = GrowthGateStore(effectiveGrowthGateProvider).currentSnapshot()
    val shouldIngest = GrowthPendingInviteIngestPolicy.shouldIngest(snapshot)
    val invite = if (shouldIngest) {
        GrowthPendingInviteIngestor(growthPendingInviteStore).ingestOrLoad(
            link = directLinkForIngest,
            snapshot = snapshot,
            nowMillis = System.currentTimeMillis(),
        ) {
            // The callback is true only while this load generation and this ingress generation are
            // both current and a fresh snapshot still permits ingest.
            growthPendingLoadCoordinator.isCurrent(loadGeneration) &&
                GrowthPendingInviteIngressCoordinator.isCurrent(processIngressGeneration) &&
                GrowthPendingInviteIngestPolicy.shouldIngest(GrowthGateStore(effectiveGrowthGateProvider).currentSnapshot())
        }
    } else {
        null
    }
    return shouldIngest to invite
}
