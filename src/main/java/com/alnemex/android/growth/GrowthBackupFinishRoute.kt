/*
 * Possible results of GrowthBackupFinishRoutingPolicy.resolve.
 */
package com.alnemex.android.growth

internal enum class GrowthBackupFinishRoute {
    CompleteActiveFirstRun,
    IdentityReady,
    Chats,
    Stay
}
