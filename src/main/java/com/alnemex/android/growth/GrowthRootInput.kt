/*
 * Immutable snapshot of lock, identity, invite, first-run and empty-state flags from which the
 * root destination is resolved.
 */
package com.alnemex.android.growth

data class GrowthRootInput(
    val appLocked: Boolean,
    val identityLoad: GrowthIdentityLoadState,
    val pendingInvite: Boolean,
    val firstRunEnabled: Boolean,
    val firstRunStep: GrowthFirstRunStep,
    val growthEmptyEnabled: Boolean,
    val growthEmptyEligible: Boolean,
)
