/*
 * Carries one insert attempt's outcome and its target record when there is one, with optional
 * authority context and transfer identity defaulting to null.
 */
package com.alnemex.android.growth

internal data class DirectInviteRecoveryV3B06InsertAttempt(
    val outcome: DirectInviteRecoveryV3InsertOutcome,
    val target: DirectInviteRecoveryV3Record?,
    val authority: DirectInviteRecoveryV3AuthorityGuardContext? = null,
    val identity: DirectInviteRecoveryV3B06TransferIdentity? = null,
)
