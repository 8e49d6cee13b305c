/*
 * Lists the categories a direct-invite claim service failure can fall into.
 */
package com.alnemex.android.growth

internal enum class DirectInviteClaimServiceFailureDisposition {
    Recovery,
    RetryFromPreview,
    TerminalExpired,
    TerminalRevoked,
    TerminalConsumed,
    TerminalUnavailable
}
