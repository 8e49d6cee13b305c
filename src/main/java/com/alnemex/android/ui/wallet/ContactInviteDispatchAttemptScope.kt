/*
 * The dispatch id to use, plus the admission epoch, which is null for non-public invites.
 */
package com.alnemex.android.ui.wallet

internal data class ContactInviteDispatchAttemptScope(
    val chainDispatchId: String,
    val admissionEpochMillis: Long?
)
