/*
 * The invite the UI is asked to present. presentationId changes on every publish, even for the
 * same row.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ContactInviteV2Mode

data class ContactInviteDeepLinkRequest(
    val requestId: Long,
    val presentationId: Long,
    val rawInviteLink: String,
    val inviteId: String? = null,
    val mode: ContactInviteV2Mode? = null,
    val disposition: ContactInviteDeepLinkDisposition = ContactInviteDeepLinkDisposition.Pending
)
