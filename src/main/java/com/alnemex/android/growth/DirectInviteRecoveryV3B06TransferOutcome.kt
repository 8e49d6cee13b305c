/*
 * Pairs a transfer result with an optional target record and transfer identity, each left null
 * unless supplied.
 */
package com.alnemex.android.growth

internal data class DirectInviteRecoveryV3B06TransferOutcome(
    val result: DirectInviteRecoveryV3B06Result,
    val target: DirectInviteRecoveryV3Record? = null,
    val identity: DirectInviteRecoveryV3B06TransferIdentity? = null,
)
