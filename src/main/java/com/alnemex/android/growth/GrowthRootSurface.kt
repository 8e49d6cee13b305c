/*
 * Screens the root can show; LegacyRequested serves both NormalApp and a completed first run.
 */
package com.alnemex.android.growth

enum class GrowthRootSurface {
    AppUnlock,
    IdentityLoading,
    PendingInvite,
    Welcome,
    IdentitySetup,
    BackupOrRestore,
    IdentityReady,
    GrowthEmptyState,
    LegacyRequested,
}
