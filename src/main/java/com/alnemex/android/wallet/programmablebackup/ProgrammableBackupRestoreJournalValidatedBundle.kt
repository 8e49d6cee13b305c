/*
 * Holds a validated bundle's identifying fields with its private canonical bytes.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupRestoreJournalValidatedBundle(
    val backupId: String,
    val walletRootId: String,
    val network: ProgrammableBackupMaterialNetwork,
    val exportedAtMillis: Long,
    private val bytes: ByteArray,
) {
    /**
     * Each call returns a fresh copy, so callers cannot change the stored bytes.
     */
    fun canonicalBundle(): ByteArray = bytes.copyOf()

    /**
     * The byte array is compared by content, because the generated equality would compare
     * references.
     */
    override fun equals(other: Any?): Boolean =
        other is ProgrammableBackupRestoreJournalValidatedBundle &&
            backupId == other.backupId &&
            walletRootId == other.walletRootId &&
            network == other.network &&
            exportedAtMillis == other.exportedAtMillis &&
            bytes.contentEquals(other.bytes)

    /**
     * contentHashCode keeps the hash consistent with the content-based equals.
     */
    override fun hashCode(): Int {
        var result = backupId.hashCode()
        result = 31 * result + walletRootId.hashCode()
        result = 31 * result + network.hashCode()
        result = 31 * result + exportedAtMillis.hashCode()
        result = 31 * result + bytes.contentHashCode()
        return result
    }
}
