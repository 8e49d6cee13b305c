/*
 * Size and SHA-256 measurements of the inner payload and its wrapper, each given as decoded bytes
 * and base64url characters; every field defaults to null.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3MeasuredSizeEvidence(
    val innerPayloadDecodedBytes: Long? = null,
    val innerPayloadBase64UrlCharacters: Long? = null,
    val innerPayloadSha256: String? = null,
    val wrapperDecodedBytes: Long? = null,
    val wrapperBase64UrlCharacters: Long? = null,
    val wrapperSha256: String? = null,
)
