/*
 * Defines the Room row for the media upload journal table: a string handle as primary key, a raw
 * lifecycle state string, four millisecond timestamps and an encrypted payload blob. clearMetadata
 * projects the row onto its plaintext columns without the payload. equals and hashCode are
 * overridden so two rows with the same payload bytes compare and hash alike.
 */
package com.alnemex.android.wallet.kns

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "wallet_kns_media_upload_journal")
data class WalletKnsMediaUploadJournalEntity(
    @PrimaryKey @ColumnInfo(name = "handle") val handle: String,
    @ColumnInfo(name = "lifecycle_state") val state: String,
    @ColumnInfo(name = "next_attempt_at") val nextAttemptAtMillis: Long,
    @ColumnInfo(name = "retained_until") val retainedUntilMillis: Long,
    @ColumnInfo(name = "created_at") val createdAtMillis: Long,
    @ColumnInfo(name = "updated_at") val updatedAtMillis: Long,
    @ColumnInfo(name = "encrypted_payload") val encryptedPayload: ByteArray,
) {
    /**
     * Returns only the plaintext columns, so callers can read state and timing without touching
     * the encrypted bytes; the state stays an unparsed string here.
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
     * Folds each field in with the usual multiply-by-31 step, letting Int overflow wrap; the
     * payload uses contentHashCode so rows equal under equals always hash alike.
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
