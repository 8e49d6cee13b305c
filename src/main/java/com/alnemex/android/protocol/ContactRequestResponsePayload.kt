/*
 * Holds a responder's status answer to a requester's contact request.
 */
package com.alnemex.android.protocol

data class ContactRequestResponsePayload(
    override val requestKey: String?,
    override val requesterAddress: String,
    val responderAddress: String,
    val status: String,
    val respondedAtMillis: Long?,
) : ContactRequestPayload {
    /**
     * Fixed tag, excluded from equals and hashCode.
     */
    override val type: String = "contact_request_response_v1"
}
