/*
 * Turns a root input into a rendering in two steps: GrowthUiStateResolver.root picks the
 * destination, then that destination is mapped to a surface. Only the FirstRun destination also
 * reads input.firstRunStep, choosing one surface per step.
 */
package com.alnemex.android.growth

object GrowthRootRenderingPolicy {
    fun resolve(input: GrowthRootInput): GrowthRootRendering {
        val destination = GrowthUiStateResolver.root(input)
        // Both when expressions are exhaustive over enums, so adding a destination or first-run
        // step stops compilation until it is mapped here.
        val surface = when (destination) {
            GrowthRootDestination.AppUnlock -> GrowthRootSurface.AppUnlock
            GrowthRootDestination.IdentityLoading -> GrowthRootSurface.IdentityLoading
            GrowthRootDestination.PendingInvite -> GrowthRootSurface.PendingInvite
            GrowthRootDestination.FirstRun -> when (input.firstRunStep) {
                GrowthFirstRunStep.Welcome -> GrowthRootSurface.Welcome
                GrowthFirstRunStep.IdentitySetup -> GrowthRootSurface.IdentitySetup
                GrowthFirstRunStep.BackupOrRestore -> GrowthRootSurface.BackupOrRestore
                GrowthFirstRunStep.IdentityReady -> GrowthRootSurface.IdentityReady
                // A completed first run falls back to the legacy surface, the same one NormalApp
                // gets.
                GrowthFirstRunStep.Complete -> GrowthRootSurface.LegacyRequested
            }
            GrowthRootDestination.GrowthEmptyState -> GrowthRootSurface.GrowthEmptyState
            GrowthRootDestination.NormalApp -> GrowthRootSurface.LegacyRequested
        }
        return GrowthRootRendering(destination = destination, surface = surface)
    }
}
