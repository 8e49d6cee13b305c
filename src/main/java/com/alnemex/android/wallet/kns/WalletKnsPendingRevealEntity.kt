/*
 * Holds one pending reveal record made of a recovery handle, a state string, three millisecond
 * timestamps and an encrypted payload. clearMetadata gives the record without its payload. equals
 * and hashCode are overridden together because the default data class versions would compare the
 * ByteArray by reference.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsPendingRevealEntity(
    val recoveryHandle: String,
    val state: String,
    val recoveryExpiresAtMillis: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val encryptedPayload: ByteArray,
) {
    /**
     * Copies the five non-payload fields. encryptedPayload is not passed to the metadata
     * constructor.
     */
    fun clearMetadata(): WalletKnsPendingRevealClearMetadata =
        WalletKnsPendingRevealClearMetadata(
            recoveryHandle = recoveryHandle,
            state = state,
            recoveryExpiresAtMillis = recoveryExpiresAtMillis,
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
        )

    // Compares the payload by content rather than by array reference.
    override fun equals(other: Any?): Boolean =
        other is WalletKnsPendingRevealEntity &&
            recoveryHandle == other.recoveryHandle &&
            state == other.state &&
            recoveryExpiresAtMillis == other.recoveryExpiresAtMillis &&
            createdAtMillis == other.createdAtMillis &&
            updatedAtMillis == other.updatedAtMillis &&
            encryptedPayload.contentEquals(other.encryptedPayload)

    /**
     * Must agree with equals. contentHashCode makes two distinct arrays with the same bytes give
     * the same hash, which hash-based collections require for records that compare equal. Each
     * field is folded in with the usual multiply-by-31 step.
     */
    override fun hashCode(): Int {
        var result = recoveryHandle.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + recoveryExpiresAtMillis.hashCode()
        result = 31 * result + createdAtMillis.hashCode()
        result = 31 * result + updatedAtMillis.hashCode()
        result = 31 * result + encryptedPayload.contentHashCode()
        return result
    }
}
