/*
 * Serializes the private metadata of a backup artifact to a compact binary record and parses it
 * back. The record starts with a fixed magic int and a version int, followed by the fields in one
 * fixed order: eleven strings written through the metadata string helpers, plus one raw int.
 * encode and decode must list the fields in the same order, because nothing in the record tags or
 * delimits a field.
 */
package com.alnemex.android.wallet.programmablebackup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

internal object ProgrammableBackupArtifactPrivateMetadataCodec {
    /**
     * The magic and version are written as the first eight bytes, and decode checks them before it
     * reads any field.
     */
    private const val ArtifactMagic: Int = 0x4b50414d
    private const val Version: Int = 1

    fun encode(value: ProgrammableBackupArtifactPrivateMetadata): ByteArray = ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use { stream ->
            stream.writeInt(ArtifactMagic)
            stream.writeInt(Version)
            stream.writeMetadataString(value.walletRootId)
            stream.writeMetadataString(value.network)
            stream.writeMetadataString(value.artifactId)
            stream.writeMetadataString(value.templateId)
            stream.writeMetadataString(value.artifactProfile)
            stream.writeMetadataString(value.variant)
            stream.writeMetadataString(value.templateHash)
            // The script public key version is stored as a plain 4-byte int between two strings,
            // so decode must read it with readInt at exactly this position.
            stream.writeInt(value.contractScriptPublicKeyVersion)
            stream.writeMetadataString(value.manifestSha256)
            stream.writeMetadataString(value.contractPreimageSha256)
            stream.writeMetadataString(value.redeemScriptSha256)
            stream.writeMetadataString(value.contractScriptPublicKeySha256)
        }
        // The bytes are taken only after the inner use block has closed the DataOutputStream,
        // which flushes everything it has written into the ByteArrayOutputStream.
        bytes.toByteArray()
    }

    fun decode(encoded: ByteArray): ProgrammableBackupArtifactPrivateMetadata {
        // Input that is empty or larger than 4096 bytes goes to metadataError before any parsing.
        if (encoded.isEmpty() || encoded.size > 4096) {
            metadataError()
        }
        return DataInputStream(ByteArrayInputStream(encoded)).use { stream ->
            if (stream.readInt() != ArtifactMagic || stream.readInt() != Version) {
                metadataError()
            }
            ProgrammableBackupArtifactPrivateMetadata(
                walletRootId = stream.readMetadataString(),
                network = stream.readMetadataString(),
                artifactId = stream.readMetadataString(),
                templateId = stream.readMetadataString(),
                artifactProfile = stream.readMetadataString(),
                variant = stream.readMetadataString(),
                templateHash = stream.readMetadataString(),
                contractScriptPublicKeyVersion = stream.readInt(),
                manifestSha256 = stream.readMetadataString(),
                contractPreimageSha256 = stream.readMetadataString(),
                redeemScriptSha256 = stream.readMetadataString(),
                contractScriptPublicKeySha256 = stream.readMetadataString()
            ).also {
                // On a ByteArrayInputStream, available() is the count of unread bytes, so any
                // trailing data left after the last field is rejected.
                if (stream.available() != 0) {
                    metadataError()
                }
            }
        }
    }
}
