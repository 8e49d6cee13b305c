/*
 * Implements DirectInviteRawUtf8Verifier by delegating to NativeAlneMexCore.verifyRawUtf8Schnorr.
 */
package com.alnemex.android.protocol

import com.alnemex.android.core.NativeAlneMexCore

object NativeDirectInviteRawUtf8Verifier : DirectInviteRawUtf8Verifier {
    override fun verify(
        publicKeyHex: String,
        message: String,
        signatureHex: String,
    ): Boolean =
        runCatching {
            // Any exception from the native call counts as a failed verification and returns
            // false.
            NativeAlneMexCore.verifyRawUtf8Schnorr(publicKeyHex, message, signatureHex)
        }.getOrDefault(false)
}
