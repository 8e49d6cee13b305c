/*
 * Bundles an invite id, request key and request binding as one internal value.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ContactInviteChainRequestBinding

internal data class ContactInviteChainReservationSpec(
    val inviteId: String,
    val requestKey: String,
    val requestBinding: ContactInviteChainRequestBinding
)
