package com.alnemex.android.growth

/** Startup kind and view state of the identity backup flow. */
data class GrowthIdentityBackupStartup(
    val kind: GrowthIdentityBackupStartupKind,
    val state: GrowthIdentityBackupViewState,
)
