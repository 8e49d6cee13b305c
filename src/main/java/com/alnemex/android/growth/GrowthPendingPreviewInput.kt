/*
 * Inputs the preview policy turns into a state; resolution defaults to the shared unresolved
 * instance.
 */
package com.alnemex.android.growth

data class GrowthPendingPreviewInput(
    val claimGateEnabled: Boolean,
    val appLocked: Boolean,
    val pendingStored: Boolean,
    val identityLoad: GrowthIdentityLoadState,
    val resolution: GrowthPendingPreviewResolution = GrowthPendingPreviewResolution.unresolved,
)
