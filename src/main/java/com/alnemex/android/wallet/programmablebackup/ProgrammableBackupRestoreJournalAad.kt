/*
 * Value type holding a restore journal record's schema version, wallet-root and bundle tags,
 * stage, generation, revision and both timestamps. It overrides equals, hashCode and toString so
 * that the two byte-array tags count by content. A generated data-class member would treat arrays
 * by identity instead.
 */
package com.alnemex.android.wallet.programmablebackup

import java.util.Arrays

data class ProgrammableBackupRestoreJournalAad(
    val storageSchemaVersion: Int,
    val walletRootTag: ByteArray,
    val bundleTag: ByteArray,
    val stage: Int,
    val generation: Long,
    val revision: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
) {
    // Tags are compared by content rather than by array identity.
    override fun equals(other: Any?): Boolean {
        if (other !is ProgrammableBackupRestoreJournalAad) return false
        return storageSchemaVersion == other.storageSchemaVersion &&
            Arrays.equals(walletRootTag, other.walletRootTag) &&
            Arrays.equals(bundleTag, other.bundleTag) &&
            stage == other.stage &&
            generation == other.generation &&
            revision == other.revision &&
            createdAtMillis == other.createdAtMillis &&
            updatedAtMillis == other.updatedAtMillis
    }

    /**
     * Folds each field in declaration order with multiplier 31, hashing the tags by content, so
     * instances that are equal also share a hash.
     */
    override fun hashCode(): Int {
        var result = storageSchemaVersion
        result = result * 31 + Arrays.hashCode(walletRootTag)
        result = result * 31 + Arrays.hashCode(bundleTag)
        result = result * 31 + stage
        result = result * 31 + generation.hashCode()
        result = result * 31 + revision.hashCode()
        result = result * 31 + createdAtMillis.hashCode()
        result = result * 31 + updatedAtMillis.hashCode()
        return result
    }

    /**
     * Prints the tags through Arrays.toString, so the text shows each tag's contents as a list of
     * signed byte values.
     */
    override fun toString(): String =
        "ProgrammableBackupRestoreJournalAad(storageSchemaVersion=" + storageSchemaVersion +
            ", walletRootTag=" + Arrays.toString(walletRootTag) +
            ", bundleTag=" + Arrays.toString(bundleTag) +
            ", stage=" + stage +
            ", generation=" + generation +
            ", revision=" + revision +
            ", createdAtMillis=" + createdAtMillis +
            ", updatedAtMillis=" + updatedAtMillis + ")"
}
