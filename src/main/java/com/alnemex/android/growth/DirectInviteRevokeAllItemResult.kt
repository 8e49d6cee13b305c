/*
 * Pairs one record id with its revoke-all outcome, in snapshot order.
 */
package com.alnemex.android.growth

data class DirectInviteRevokeAllItemResult(
    val recordId: String,
    val outcome: DirectInviteRevokeAllItemOutcome,
)
