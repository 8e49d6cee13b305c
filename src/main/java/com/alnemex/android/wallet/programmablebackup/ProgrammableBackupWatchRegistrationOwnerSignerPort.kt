package com.alnemex.android.wallet.programmablebackup

/**
 * Signs an unhashed UTF-8 message with the owner key matching the expected public key.
 */
interface ProgrammableBackupWatchRegistrationOwnerSignerPort {
    suspend fun signRawUtf8(
        expectedOwnerPublicKeyHex: String,
        messageUtf8: String,
    ): ProgrammableBackupWatchRegistrationOwnerSignature
}
