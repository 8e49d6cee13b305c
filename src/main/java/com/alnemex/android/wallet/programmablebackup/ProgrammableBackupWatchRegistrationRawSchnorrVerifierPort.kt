package com.alnemex.android.wallet.programmablebackup

/**
 * Verifies a Schnorr signature over a raw UTF-8 message.
 */
interface ProgrammableBackupWatchRegistrationRawSchnorrVerifierPort {
    /**
     * Not suspend, unlike the signer, so it can be called outside a coroutine.
     */
    fun verifyRawUtf8(
        ownerPublicKeyHex: String,
        messageUtf8: String,
        signatureHex: String,
    ): Boolean
}
