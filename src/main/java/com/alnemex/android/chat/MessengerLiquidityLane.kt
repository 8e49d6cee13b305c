/*
 * Three lane values, UserPayload, InboundReply and Unrestricted, for messenger liquidity.
 */
package com.alnemex.android.chat

internal enum class MessengerLiquidityLane {
    UserPayload,
    InboundReply,
    Unrestricted
}
