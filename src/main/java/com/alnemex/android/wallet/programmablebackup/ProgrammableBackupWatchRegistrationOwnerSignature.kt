package com.alnemex.android.wallet.programmablebackup

/**
 * Owner signature returned by the signing port.
 */
class ProgrammableBackupWatchRegistrationOwnerSignature(
    val ownerPublicKeyHex: String,
    val signatureHex: String,
)
