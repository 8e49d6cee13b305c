/*
 * Acknowledges a quarantined contact request, with an optional preannounce transaction id and
 * acknowledgement time.
 */
package com.alnemex.android.protocol

data class ContactRequestQuarantineAckPayload(
    override val requestKey: String?,
    override val requesterAddress: String,
    val targetAddress: String,
    val preannounceTxId: String?,
    val ackedAtMillis: Long?,
) : ContactRequestPayload {
    /**
     * A body property, so it is left out of equals and copy.
     */
    override val type: String =
        "contact_request_quarantine_ack_v1"
}
