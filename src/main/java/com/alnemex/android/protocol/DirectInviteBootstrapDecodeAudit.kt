/*
 * Pairs a decoded value with the failed binding's id, or null when none was identified.
 */
package com.alnemex.android.protocol

data class DirectInviteBootstrapDecodeAudit<T>(
    val value: T,
    val failureBindingId: String? = null,
)
