package com.alnemex.android.chat

/**
 * The 3200 limit is inclusive, so a payload of exactly 3200 bytes still goes inline; 3201 does
 * not.
 */
internal data class DirectContextualPushHint(
    val payload: String,
    val alias: String,
    val payloadBytes: Int,
    val payloadKind: String?,
    val eventType: String = "contextual",
    val amount: String? = null,
    val amountSompi: String? = null
) {
    // Payloads up to 3200 bytes are sent inline with the push hint.
    val shouldSendInlinePayload: Boolean
        get() = payloadBytes <= 3200
}
