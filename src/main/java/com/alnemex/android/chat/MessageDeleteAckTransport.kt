/*
 * Two transports, Chain or Fast, for message-delete acknowledgements.
 */
package com.alnemex.android.chat

enum class MessageDeleteAckTransport {
    Chain,
    Fast
}
