/*
 * Sealed base: each contact request payload exposes a type tag, key and requester.
 */
package com.alnemex.android.protocol

sealed interface ContactRequestPayload {
    val type: String
    val requestKey: String?
    val requesterAddress: String
}
