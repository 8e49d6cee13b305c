/*
 * Lifecycle states of a pending invite, each carrying a camel-case wireName that is separate from
 * its Kotlin constant name.
 */
package com.alnemex.android.growth

enum class GrowthPendingInviteState(val wireName: String) {
    /**
     * Serialize with wireName, not name: here name is None but wireName is none.
     */
    None("none"),
    Stored("stored"),
    Resolving("resolving"),
    PreviewReady("previewReady"),
    RetryableFailure("retryableFailure"),
    Dismissed("dismissed"),
    Claimed("claimed"),
    TerminalExpired("terminalExpired"),
    TerminalRevoked("terminalRevoked"),
    TerminalConsumed("terminalConsumed"),
    TerminalUnavailable("terminalUnavailable"),
}
