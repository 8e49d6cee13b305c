/*
 * Data record of a granted send: route, claim id and probe flags.
 */
package com.alnemex.android.push

/**
 * Only this module can construct one.
 */
public data class AlneMexPeerPushTransportPermit internal constructor(
    val routeHash: String,
    val claimId: String,
    val usedRecoveryProbe: Boolean,
    val usedGlobalProbe: Boolean,
)
