/*
 * Lists the possible outcomes when deciding how a group event push is notified.
 */
package com.alnemex.android.push

internal enum class AlneMexGroupEventNotificationDecision {
    NotGroupEvent,
    ShowGroupInvite,
    Suppress
}
