/*
 * Holds a data object with no members, used only as a marker.
 */
package com.alnemex.android.growth

/**
 * Lists route observation states with their wire strings; fromWire maps a string back through the
 * shared helper labelled "route observation".
 */
enum class DirectInviteRecoveryV3RouteObservation(
    override val wireValue: String,
) : DirectInviteRecoveryV3WireEnum {
    OutboundExpected("outbound_expected"),
    IndexerBucketUnobserved("indexer_bucket_unobserved"),
    RawTxVerified("raw_tx_verified"),
    ;

    companion object {
        fun fromWire(value: String): DirectInviteRecoveryV3RouteObservation = fromWire(entries, value, "route observation")
    }
}
