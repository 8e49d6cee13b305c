/*
 * Carries one invite call's URL, method, headers and optional body bytes.
 */
package com.alnemex.android.growth

data class DirectInviteHttpRequest(
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
)
