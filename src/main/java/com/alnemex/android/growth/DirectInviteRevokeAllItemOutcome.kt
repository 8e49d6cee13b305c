/*
 * Per-record result of a revoke-all run; RecoveryRequired also covers a paused gate.
 */
package com.alnemex.android.growth

enum class DirectInviteRevokeAllItemOutcome {
    Revoked,
    AlreadyTerminal,
    RecoveryRequired,
    Failed,
}
