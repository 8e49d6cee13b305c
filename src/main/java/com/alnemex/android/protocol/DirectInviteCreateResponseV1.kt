/*
 * Pairs a signed create request with the slug and URL returned for it.
 */
package com.alnemex.android.protocol

data class DirectInviteCreateResponseV1(
    val signedCreate: DirectInviteCreateRequestV1,
    val slug: String,
    val url: String,
)
