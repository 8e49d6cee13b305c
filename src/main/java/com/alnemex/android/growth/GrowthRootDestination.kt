/*
 * Enumerates root destinations, each paired with a constant string kept in wireName.
 */
package com.alnemex.android.growth

enum class GrowthRootDestination(val wireName: String) {
    AppUnlock("appUnlock"),
    IdentityLoading("identityLoading"),
    PendingInvite("pendingInvite"),
    FirstRun("firstRun"),
    GrowthEmptyState("growthEmptyState"),
    NormalApp("normalApp"),
}
