/*
 * Carries the slug of a revoked invite and its revocation time in milliseconds.
 */
package com.alnemex.android.protocol

data class DirectInviteRevokeResponseV1(
    val revokedAtMillis: Long,
    val slug: String,
)
