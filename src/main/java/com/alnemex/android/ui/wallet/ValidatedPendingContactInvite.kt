/*
 * Pairs a contact invite with its deep link and expiry in milliseconds.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ContactInviteV2

data class ValidatedPendingContactInvite(
    val invite: ContactInviteV2,
    val deepLink: String,
    val expiresAtMillis: Long
)
