package com.alnemex.android.wallet.kns

/**
 * Stored journal row: plain columns beside an encrypted payload. equals and hashCode are written
 * by hand because a data class would compare the ByteArray by identity.
 */
data class WalletKnsMediaUploadJournalEntity(
    val handle: String,
    val state: String,
    val nextAttemptAtMillis: Long,
    val retainedUntilMillis: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val encryptedPayload: ByteArray,
) {
    /**
     * Copies every field except the encrypted payload.
     */
    internal fun clearMetadata(): WalletKnsMediaUploadJournalClearMetadata =
        WalletKnsMediaUploadJournalClearMetadata(
            handle = handle,
            state = state,
            nextAttemptAtMillis = nextAttemptAtMillis,
            retainedUntilMillis = retainedUntilMillis,
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
        )

    // The encrypted payload is compared by content, not by array identity.
    override fun equals(other: Any?): Boolean =
        other is WalletKnsMediaUploadJournalEntity &&
            handle == other.handle &&
            state == other.state &&
            nextAttemptAtMillis == other.nextAttemptAtMillis &&
            retainedUntilMillis == other.retainedUntilMillis &&
            createdAtMillis == other.createdAtMillis &&
            updatedAtMillis == other.updatedAtMillis &&
            encryptedPayload.contentEquals(other.encryptedPayload)

    /**
     * contentHashCode makes rows that are equal by content hash the same, matching equals.
     */
    override fun hashCode(): Int {
        var result = handle.hashCode()
        result = result * 31 + state.hashCode()
        result = result * 31 + nextAttemptAtMillis.hashCode()
        result = result * 31 + retainedUntilMillis.hashCode()
        result = result * 31 + createdAtMillis.hashCode()
        result = result * 31 + updatedAtMillis.hashCode()
        result = result * 31 + encryptedPayload.contentHashCode()
        return result
    }
}
