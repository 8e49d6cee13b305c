/*
 * Carries one payload's type with an optional alias and body.
 */
package com.alnemex.android.protocol

data class ParsedKasiaPayload(
    val type: KasiaPayloadType,
    val alias: String? = null,
    val body: String? = null
)
