/*
 * Builds the additional authenticated data for a pending reveal's encrypted payload from a domain
 * tag, the schema version, the clear metadata and the retention window. Changing any field or the
 * field order yields different bytes.
 */
package com.alnemex.android.wallet.kns

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

internal object WalletKnsPendingRevealAadCodec {
    private const val Domain = "ALNEMEX_KNS_PENDING_REVEAL_AAD_V1"
    private const val StorageSchemaVersion = 1

    fun encode(
        metadata: WalletKnsPendingRevealClearMetadata,
        retentionMillis: Long,
    ): ByteArray = ByteArrayOutputStream().use { output ->
        DataOutputStream(output).use { stream ->
            stream.writeBoundedString(Domain)
            stream.writeInt(StorageSchemaVersion)
            // Strings are length-prefixed by writeBoundedString, so adjacent fields cannot run
            // into each other.
            stream.writeBoundedString(metadata.recoveryHandle)
            stream.writeBoundedString(metadata.state)
            stream.writeLong(retentionMillis)
            stream.writeLong(metadata.recoveryExpiresAtMillis)
            stream.writeLong(metadata.createdAtMillis)
            stream.writeLong(metadata.updatedAtMillis)
        }
        output.toByteArray()
    }
}
