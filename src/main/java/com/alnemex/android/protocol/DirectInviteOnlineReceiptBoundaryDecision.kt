/*
 * Outcome of checking a direct-invite claim receipt online: accepted, rejected, or to be tried
 * again.
 */
package com.alnemex.android.protocol

internal enum class DirectInviteOnlineReceiptBoundaryDecision {
    Valid,
    Invalid,
    Retryable,
}
