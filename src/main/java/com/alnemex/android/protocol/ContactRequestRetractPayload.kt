/*
 * Holds a requester's withdrawal of a contact request to one required target address.
 */
package com.alnemex.android.protocol

data class ContactRequestRetractPayload(
    override val requestKey: String?,
    override val requesterAddress: String,
    val targetAddress: String,
    val retractedAtMillis: Long?,
) : ContactRequestPayload {
    override val type: String = "contact_request_retract_v1"
}
