/*
 * Groups the optional exact wire requests for create, claim and revoke.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3PreparedRequests(
    val create: DirectInviteRecoveryV3ExactWire?,
    val claim: DirectInviteRecoveryV3ExactWire?,
    val revoke: DirectInviteRecoveryV3ExactWire?
)
