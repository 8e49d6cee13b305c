/*
 * Carries a signed create request and its slug, with no URL.
 */
package com.alnemex.android.protocol

data class DirectInviteInspectResponseV1(
    val signedCreate: DirectInviteCreateRequestV1,
    val slug: String,
)
