/*
 * Returned by claimForDispatch; its token must match for the claim to be completed or released.
 */
package com.alnemex.android.ui.wallet

data class ContactInviteDispatchClaim(
    val requestId: Long,
    val inviteId: String,
    val token: String,
    val chainDispatchId: String = inviteId,
    val admissionEpochMillis: Long? = null
)
