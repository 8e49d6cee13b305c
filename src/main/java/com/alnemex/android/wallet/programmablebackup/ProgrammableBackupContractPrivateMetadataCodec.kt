/*
 * Serializes contract private metadata to a binary record and parses it back. encode writes a
 * fixed marker, format version 1, then every field in a set order; decode checks size, marker and
 * version, reads the same sequence, and rejects leftover bytes. Any field or order change must be
 * made in both methods together.
 */
package com.alnemex.android.wallet.programmablebackup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

internal object ProgrammableBackupContractPrivateMetadataCodec {
    private const val ContractMagic = 0x4B50434D

    fun encode(value: ProgrammableBackupContractPrivateMetadata): ByteArray =
        ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeInt(ContractMagic)
                // decode accepts only version 1 after the marker.
                output.writeInt(1)
                output.writeMetadataString(value.walletRootId)
                output.writeMetadataString(value.network)
                output.writeMetadataString(value.contractId)
                output.writeMetadataString(value.instanceId)
                output.writeMetadataString(value.templateId)
                output.writeMetadataString(value.artifactId)
                output.writeMetadataString(value.outpointTransactionId)
                output.writeLong(value.outpointIndex)
                output.writeMetadataString(value.contractAddress)
                output.writeLong(value.contractValueSompi)
                output.writeMetadataString(value.status)
                output.writeLong(value.revision)
                output.writeLong(value.updatedAtMillis)
                // Optional fields use the nullable writer; which fields are nullable must match
                // decode exactly.
                output.writeNullableMetadataString(value.expectedTransactionId)
                output.writeMetadataString(value.lifecycleSha256)
                output.writeNullableMetadataString(value.recoverySha256)
                output.writeNullableMetadataString(value.watchtowerSha256)
            }
            // Closing the DataOutputStream flushed it into bytes, and closing a
            // ByteArrayOutputStream has no effect, so its contents are still readable.
            bytes.toByteArray()
        }

    fun decode(encoded: ByteArray): ProgrammableBackupContractPrivateMetadata {
        // Empty input, or input over 8192 bytes, goes to metadataError before any parsing.
        if (encoded.isEmpty() || encoded.size > 8192) {
            metadataError()
        }
        return DataInputStream(ByteArrayInputStream(encoded)).use { input ->
            if (input.readInt() != ContractMagic || input.readInt() != 1) {
                metadataError()
            }
            // Named arguments are evaluated as written, matching encode's field order; afterwards
            // available() counts unread bytes, so trailing data is rejected.
            ProgrammableBackupContractPrivateMetadata(
                walletRootId = input.readMetadataString(),
                network = input.readMetadataString(),
                contractId = input.readMetadataString(),
                instanceId = input.readMetadataString(),
                templateId = input.readMetadataString(),
                artifactId = input.readMetadataString(),
                outpointTransactionId = input.readMetadataString(),
                outpointIndex = input.readLong(),
                contractAddress = input.readMetadataString(),
                contractValueSompi = input.readLong(),
                status = input.readMetadataString(),
                revision = input.readLong(),
                updatedAtMillis = input.readLong(),
                expectedTransactionId = input.readNullableMetadataString(),
                lifecycleSha256 = input.readMetadataString(),
                recoverySha256 = input.readNullableMetadataString(),
                watchtowerSha256 = input.readNullableMetadataString(),
            ).also { if (input.available() != 0) metadataError() }
        }
    }

}
