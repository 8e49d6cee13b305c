/*
 * Delivery steps of an outbound message, ordered from not yet sent to read by the peer.
 */
package com.alnemex.android.protocol

enum class AlneMexOutboundDeliveryState {
    Pending,
    Sent,
    Delivered,
    Read,
}
