/*
 * Builds additional authenticated data for the journal by serializing a row's clear metadata into
 * a fixed binary layout. The layout starts with a domain tag and a schema version.
 */
package com.alnemex.android.wallet.kns

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

@SensitiveAndroidWallet
internal object WalletKnsMediaUploadJournalAadCodec {
    private const val Domain = "ALNEMEX_KNS_MEDIA_UPLOAD_JOURNAL_AAD_V1"
    private const val SchemaVersion = 1

    fun encode(metadata: WalletKnsMediaUploadJournalClearMetadata): ByteArray {
        // The inner use block closes the DataOutputStream, which flushes it, before the bytes are
        // read from the buffer.
        return ByteArrayOutputStream().use { output ->
            DataOutputStream(output).use { stream ->
                stream.writeJournalBoundedString(Domain)
                stream.writeInt(SchemaVersion)
                stream.writeJournalBoundedString(metadata.handle)
                stream.writeJournalBoundedString(metadata.state)
                // Each timestamp is written as an 8-byte big-endian long.
                stream.writeLong(metadata.nextAttemptAtMillis)
                stream.writeLong(metadata.retainedUntilMillis)
                stream.writeLong(metadata.createdAtMillis)
                stream.writeLong(metadata.updatedAtMillis)
            }
            output.toByteArray()
        }
    }
}
