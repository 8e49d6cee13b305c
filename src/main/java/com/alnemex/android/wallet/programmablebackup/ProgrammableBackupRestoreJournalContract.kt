/*
 * Fixed limits for the restore journal's storage and crypto layers. The 29 overhead bytes match
 * the crypto envelope: 1 version byte, 12 nonce bytes and 16 GCM tag bytes.
 */
package com.alnemex.android.wallet.programmablebackup

internal object ProgrammableBackupRestoreJournalContract {
    const val DatabaseName: String = "alnemex-wallet-programmable-backup-restore-journal-v1.db"
    const val StorageSchemaVersion: Int = 1
    const val MaximumListLimit: Int = 128
    const val MaximumRows: Int = 128
    /**
     * For example, 1,048,576 + 29 = 1,048,605 bytes, which is the sealed size of a bundle at the
     * 1,048,576-byte plaintext limit that sealBundle allows.
     */
    const val MaximumEncryptedPayloadBytes: Int = 1_048_576 + 29
    const val EncryptedEnvelopeOverheadBytes: Int = 29
    const val MaximumTotalCiphertextBytes: Long = 16_777_216L

    // HMAC-SHA256 lookup tokens have the length of a SHA-256 digest.
    const val TagBytes: Int = 32
}
