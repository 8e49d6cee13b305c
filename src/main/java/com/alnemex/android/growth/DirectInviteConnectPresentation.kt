/*
 * Lists the four states a direct-invite connect attempt can be shown as.
 */
package com.alnemex.android.growth

enum class DirectInviteConnectPresentation {
    Completed,
    HandoffPending,
    GatePaused,
    SecurityError,
}
