package com.alnemex.android.growth

/**
 * Three exact response records inside this records JSON envelope; each may be absent.
 */
data class DirectInviteRecoveryV3AuthenticatedResponses constructor(
    val create: DirectInviteRecoveryV3ExactWire?,
    val inspect: DirectInviteRecoveryV3ExactWire?,
    val claim: DirectInviteRecoveryV3ExactWire?,
)
