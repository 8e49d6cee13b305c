/*
 * Checks a Schnorr signature over a raw UTF-8 message against an owner public key through the
 * native core.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.core.NativeAlneMexCore

object NativeProgrammableBackupWatchRegistrationRawSchnorrVerifier :
    ProgrammableBackupWatchRegistrationRawSchnorrVerifierPort {
    override fun verifyRawUtf8(
        ownerPublicKeyHex: String,
        messageUtf8: String,
        signatureHex: String,
    ): Boolean = try {
        NativeAlneMexCore.verifyRawUtf8Schnorr(
            publicKeyHex = ownerPublicKeyHex,
            message = messageUtf8,
            signatureHex = signatureHex,
        )
    } catch (_: Throwable) {
        // Any Throwable, including malformed hex or a native error, is reported as an invalid
        // signature instead of propagating.
        false
    }
}
