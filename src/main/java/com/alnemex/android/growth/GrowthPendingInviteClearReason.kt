/*
 * Lists the eight reasons a pending invite can be cleared for.
 */
package com.alnemex.android.growth

enum class GrowthPendingInviteClearReason {
    Declined,
    Claimed,
    TerminalExpired,
    TerminalRevoked,
    TerminalConsumed,
    TerminalUnknown,
    Corrupt,
    LocalExpired,
}
