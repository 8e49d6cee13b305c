/*
 * Holds one contact request with the requester's address and optional profile details.
 */
package com.alnemex.android.protocol

data class ContactRequestRequestPayload(
    override val requestKey: String?,
    override val requesterAddress: String,
    val targetAddress: String?,
    val requesterDomain: String?,
    val requesterDisplayName: String?,
    val requesterBio: String?,
    val requestedAtMillis: Long?,
) : ContactRequestPayload {
    /**
     * Constant body property, so equals and copy ignore it.
     */
    override val type: String = "contact_request_v1"
}
