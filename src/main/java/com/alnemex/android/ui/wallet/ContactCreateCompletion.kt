/*
 * Classifies how contact creation ended from the invite it used. No invite means address-only, an
 * auto-accepting invite means connected, and any other invite means a request was sent.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ContactInviteV2

enum class ContactCreateCompletion {
    ContactConnected,
    RequestSent,
    AddressOnly;

    companion object {
        fun forInvite(invite: ContactInviteV2?): ContactCreateCompletion {
            return when {
                invite == null -> AddressOnly
                invite.allowsAutoAccept -> ContactConnected
                else -> RequestSent
            }
        }
    }
}
