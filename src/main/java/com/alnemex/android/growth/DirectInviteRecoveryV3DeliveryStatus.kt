/*
 * Maps each handoff delivery stage to its wire string; fromWire turns an incoming string back into
 * a stage through the shared entries.fromWire helper, labelled handoff_delivery_status.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3DeliveryStatus(override val wireValue: String) : DirectInviteRecoveryV3WireEnum {
    NotEnqueued("not_enqueued"), PendingLocal("pending_local"), Broadcasting("broadcasting"),
    PausedLiquidity("paused_liquidity"), PendingIndexer("pending_indexer"),
    PendingVerification("pending_verification"), Accepted("accepted"), SecurityTerminal("security_terminal");
    companion object { fun fromWire(value: String): DirectInviteRecoveryV3DeliveryStatus = entries.fromWire(value, "handoff_delivery_status") }
}
