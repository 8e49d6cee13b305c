/*
 * Immutable claim record whose generated equality covers all three fields; only the physical key
 * hash may be null.
 */
package com.alnemex.android.push

data class AlneMexPushIngressClaim(
    val claimId: String,
    val physicalKeyHash: String?,
    val semanticKeyHash: String
)
