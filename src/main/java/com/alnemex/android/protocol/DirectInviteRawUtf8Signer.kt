/*
 * Signs a raw message string; a null result means no signature.
 */
package com.alnemex.android.protocol

interface DirectInviteRawUtf8Signer {
    fun sign(message: String): String?
}
