/*
 * Results of a bounded recovery attempt: success, degraded failure, or refused claim.
 */
package com.alnemex.android.ui.wallet

internal enum class ChatOpenRecoveryAttemptOutcome {
    Succeeded,
    Degraded,
    AlreadyAttempted
}
