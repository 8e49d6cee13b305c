/*
 * Pairs a handoff verification result with the binding id that ended it.
 */
package com.alnemex.android.protocol

internal data class DirectInviteOwnerHandoffVerificationAudit(
    val result: DirectInviteOwnerHandoffVerificationResult,
    val outcomeBindingId: String?,
)
