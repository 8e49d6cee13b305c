/*
 * Holds a contact-request hint as a ContactRequestPayload variant; only requesterAddress is
 * required, and the other fields may be null.
 */
package com.alnemex.android.protocol

data class ContactRequestHintPayload(
    override val requestKey: String?,
    override val requesterAddress: String,
    val responderAddress: String?,
    val targetAddress: String?,
    val senderAddress: String?,
    val senderHintId: String?,
    val status: String?,
    val observedAtMillis: Long?,
) : ContactRequestPayload {
    /**
     * Set in the class body rather than passed in, so every hint reports this same type.
     */
    override val type: String = "contact_request_hint_v1"
}
