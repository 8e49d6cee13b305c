/*
 * Pluggable check of a hex signature over a message string.
 */
package com.alnemex.android.profile

fun interface ProfileAvatarV2ContactSignatureVerifier {
    fun verify(publicKeyHex: String, message: String, signatureHex: String): Boolean
}
