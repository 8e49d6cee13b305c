/*
 * Preview resolver that never resolves: every pending invite yields the unresolved result,
 * whatever it contains.
 */
package com.alnemex.android.growth

object LocalUnresolvedGrowthPendingInvitePreviewResolver : GrowthPendingInvitePreviewResolver {
    override suspend fun resolve(pending: GrowthPendingInvite): GrowthPendingPreviewResolution {
        return GrowthPendingPreviewResolution.unresolved
    }
}
