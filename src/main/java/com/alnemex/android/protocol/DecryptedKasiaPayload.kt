/*
 * Bundles a decrypted payload's type, optional alias and plaintext.
 */
package com.alnemex.android.protocol

data class DecryptedKasiaPayload(val type: KasiaPayloadType, val alias: String?, val plaintext: String)
