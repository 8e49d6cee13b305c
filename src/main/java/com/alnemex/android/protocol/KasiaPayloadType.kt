/*
 * Payload categories; ContextualMessage bodies are Base64, the others are expected as hex.
 */
package com.alnemex.android.protocol

enum class KasiaPayloadType {
    Handshake,
    ContextualMessage,
    Payment,
    SelfStash,
    Unknown,
}
