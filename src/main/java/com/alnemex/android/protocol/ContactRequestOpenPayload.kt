/*
 * Holds an open contact request from a requester to a target address. It carries optional profile,
 * timing, locale and invite fields, and a capability list that defaults to empty.
 */
package com.alnemex.android.protocol

data class ContactRequestOpenPayload(
    override val requestKey: String?,
    override val requesterAddress: String,
    val targetAddress: String,
    val requesterDomain: String?,
    val requesterDisplayName: String?,
    val requesterBio: String?,
    val requestMessage: String?,
    val requestedAtMillis: Long?,
    val sentAt: String?,
    val locale: String?,
    val listenAddress: String?,
    val purpose: String?,
    val inviteId: String?,
    val inviteMode: ContactInviteV2Mode?,
    val inviteAutoAccept: Boolean,
    val capabilities: List<String> = emptyList(),
) : ContactRequestPayload {
    /**
     * Declared in the body, so it is left out of the data class's equals, hashCode and copy.
     */
    override val type: String =
        "contact_request_open_v1"
}
