/*
 * Enumerates the events that can start a management refresh.
 */
package com.alnemex.android.growth

enum class DirectInviteManagementRefreshTrigger {
    ViewOpen,
    Foreground,
    PushEvent,
    Manual,
}
