/*
 * Maps the growth-empty flag, inventory readiness and a chosen chat-zero state to the surface that
 * presents the panel.
 */
package com.alnemex.android.growth

object GrowthChatZeroPresentationPolicy {
    fun surface(
        growthEmptyEnabled: Boolean,
        inventoryReady: Boolean,
        state: GrowthChatZeroState
    ): GrowthChatZeroSurface = when {
        !growthEmptyEnabled -> GrowthChatZeroSurface.LegacyFallback
        state == GrowthChatZeroState.GrowthEmpty -> GrowthChatZeroSurface.GrowthEmpty
        // Hidden gets its own surface only while inventory loads; once it is ready, Hidden falls
        // back to legacy like every other state.
        !inventoryReady && state == GrowthChatZeroState.Hidden ->
            GrowthChatZeroSurface.HiddenWhileInventoryLoads
        else -> GrowthChatZeroSurface.LegacyFallback
    }
}
