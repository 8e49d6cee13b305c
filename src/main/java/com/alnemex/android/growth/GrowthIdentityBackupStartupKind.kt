/*
 * Names the ways the backup flow can start; GrowthIdentityBackupStartup pairs one with a view
 * state.
 */
package com.alnemex.android.growth

enum class GrowthIdentityBackupStartupKind {
    Fresh,
    Resume,
    Completed,
    ExistingIdentity,
    FailClosed,
}
