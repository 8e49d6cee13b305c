/*
 * Pairs a direct-invite error code with a message string.
 */
package com.alnemex.android.protocol

data class DirectInviteApiError(
    val code: DirectInviteErrorCode,
    val message: String,
)
