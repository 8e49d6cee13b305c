/*
 * First-run growth steps in declaration order, each with a wire-name string.
 */
package com.alnemex.android.growth

enum class GrowthFirstRunStep(val wireName: String) {
    Welcome("welcome"),
    IdentitySetup("identitySetup"),
    BackupOrRestore("backupOrRestore"),
    IdentityReady("identityReady"),
    Complete("complete")
}
