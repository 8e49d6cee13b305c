/*
 * Holds the status, final URL, headers and raw body of a reply.
 */
package com.alnemex.android.growth

data class DirectInviteHttpResponse(
    val statusCode: Int,
    val finalUrl: String,
    val headers: Map<String, String>,
    val body: ByteArray,
)
