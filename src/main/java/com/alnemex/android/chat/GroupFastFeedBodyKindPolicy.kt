package com.alnemex.android.chat

/**
 * Body kind under which a group chat payload is appended to the fast feed. Chat payloads travel
 * as "message" bodies; "admin" stays for membership and metadata events.
 */
internal object GroupFastFeedBodyKindPolicy {
    fun forMessagePayload(payload: String): String = "message"
}
