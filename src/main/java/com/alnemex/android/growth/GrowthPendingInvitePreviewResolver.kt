/*
 * Suspending lookup that turns a pending invite into a preview resolution.
 */
package com.alnemex.android.growth

interface GrowthPendingInvitePreviewResolver {
    suspend fun resolve(pending: GrowthPendingInvite): GrowthPendingPreviewResolution
}
