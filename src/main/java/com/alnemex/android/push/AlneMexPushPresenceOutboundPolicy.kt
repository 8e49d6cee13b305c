/*
 * Allows outbound presence events whenever the permission gate's outbound flag is set, and
 * recognizes received and read receipts as contextual direct receipts.
 */
package com.alnemex.android.push

internal object AlneMexPushPresenceOutboundPolicy {
    private const val receivedReceiptEventType = "alnemex_receipt_received_v1"
    private const val readReceiptEventType = "alnemex_receipt_read_v1"

    fun allows(eventType: String): Boolean {
        return AlneMexPushPermissionGate.outboundAllowed
    }

    fun isContextualDirectReceipt(eventType: String): Boolean =
        eventType == receivedReceiptEventType || eventType == readReceiptEventType
}
