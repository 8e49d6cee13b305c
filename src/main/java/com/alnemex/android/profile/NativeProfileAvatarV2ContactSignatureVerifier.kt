/*
 * Checks a contact's avatar signature with the native core's raw UTF-8 Schnorr verification.
 */
package com.alnemex.android.profile

import com.alnemex.android.core.NativeAlneMexCore

internal object NativeProfileAvatarV2ContactSignatureVerifier : ProfileAvatarV2ContactSignatureVerifier {
    override fun verify(publicKeyHex: String, message: String, signatureHex: String): Boolean =
        try {
            NativeAlneMexCore.verifyRawUtf8Schnorr(publicKeyHex, message, signatureHex)
        } catch (_: Throwable) {
            // Any throwable from native code yields false instead of propagating.
            false
        }
}
