/*
 * Actions a pending-invite preview can offer, each with its serialized wire name.
 */
package com.alnemex.android.growth

enum class GrowthPendingPreviewAction(val wireName: String) {
    SetupIdentity("setupIdentity"),
    Connect("connect"),
    Decline("decline"),
    Later("later"),
    Retry("retry"),
}
