/*
 * Describes a push circuit route identified by three hashes, with an optional parking time and an
 * in-flight claim lease. The constructor rejects malformed values, and the helpers check whether
 * the lease is live and whether a transport permit belongs to this route's claim.
 */
package com.alnemex.android.push

data class AlneMexPeerPushCircuitRoute(
    val routeHash: String,
    val senderHash: String,
    val recipientHash: String,
    val parkedAtMillis: Long?,
    val inFlightClaimId: String?,
    val leaseExpiresAtMillis: Long,
    val probeArmed: Boolean,
) {
    init {
        // Each hash must be exactly 64 lowercase hex characters; uppercase or any other length
        // fails require with IllegalArgumentException.
        val hash = Regex("[0-9a-f]{64}")
        require(hash.matches(routeHash) && hash.matches(senderHash) && hash.matches(recipientHash))
        require(parkedAtMillis == null || parkedAtMillis >= 0)
        require(inFlightClaimId == null || inFlightClaimId.isNotBlank())
        require(leaseExpiresAtMillis >= 0)
    }

    /**
     * The lease counts only with a non-blank claim id and an expiry strictly after now.
     */
    fun hasActiveLease(nowMillis: Long): Boolean =
        !inFlightClaimId.isNullOrBlank() && leaseExpiresAtMillis > nowMillis

    fun matches(permit: AlneMexPeerPushTransportPermit): Boolean =
        routeHash == permit.routeHash && inFlightClaimId == permit.claimId
}
