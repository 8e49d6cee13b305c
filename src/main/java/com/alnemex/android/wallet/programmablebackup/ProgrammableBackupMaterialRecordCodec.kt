/*
 * Converts artifact and contract backup material to and from Room entity rows. Encoding derives
 * fixed-size lookup tags and packs private metadata that includes SHA-256 digests of every
 * payload. It then seals the metadata and each payload through the payload codec, with associated
 * data built from a role string, the schema version and the row's tags. Decoding checks the clear
 * columns and opens the metadata first, because the IDs inside it are needed to recompute and
 * compare tags. It then opens payloads, verifies digests and recomputes IDs. Any failure inside
 * decoding surfaces as ProgrammableBackupMaterialCorruptionException. The top-level helpers give
 * bounded, length-prefixed metadata strings.
 */
package com.alnemex.android.wallet.programmablebackup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

private const val MetadataVersion = 1
/**
 * The limit counts UTF-8 bytes, not characters; for example, 100 three-byte characters make 300
 * bytes and are rejected.
 */
private const val MaximumMetadataStringBytes = 256

/**
 * Closing the DataOutputStream flushes it before toByteArray is read; closing a
 * ByteArrayOutputStream has no effect on its contents.
 */
private fun metadataBytes(block: (DataOutputStream) -> Unit): ByteArray =
    ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use(block)
        bytes.toByteArray()
    }

/**
 * Input must be 1 to maximumBytes bytes, and block must consume every byte. Leftover bytes are
 * treated as corruption, while a short read throws EOFException from DataInputStream unconverted.
 */
private fun <T> metadataInput(
    encoded: ByteArray,
    maximumBytes: Int,
    block: (DataInputStream) -> T,
): T {
    if (encoded.isEmpty() || encoded.size > maximumBytes) {
        metadataError()
    }
    return DataInputStream(ByteArrayInputStream(encoded)).use { input ->
        val decoded = block(input)
        // available() on a ByteArrayInputStream is the exact count of unread bytes.
        if (input.available() != 0) {
            metadataError()
        }
        decoded
    }
}

/**
 * Layout is a 4-byte big-endian length followed by UTF-8 bytes; for example, "abc" becomes 00 00
 * 00 03 61 62 63. Empty strings are rejected, so absence needs the nullable form.
 */
internal fun DataOutputStream.writeMetadataString(value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    if (bytes.isEmpty() || bytes.size > MaximumMetadataStringBytes) {
        metadataError()
    }
    writeInt(bytes.size)
    write(bytes)
}

internal fun DataInputStream.readMetadataString(): String {
    val length = readInt()
    // Negative lengths fall outside the range, and comparing with available() stops a corrupt
    // prefix from forcing a large allocation.
    if (length !in 1..MaximumMetadataStringBytes || length > available()) {
        metadataError()
    }
    val bytes = ByteArray(length)
    readFully(bytes)
    return strictProgrammableBackupUtf8(bytes)
}

/**
 * A null value is written as a single false byte; otherwise a true byte precedes the normal string
 * encoding.
 */
internal fun DataOutputStream.writeNullableMetadataString(value: String?) {
    writeBoolean(value != null)
    if (value != null) {
        writeMetadataString(value)
    }
}

/**
 * readBoolean treats any nonzero byte as true, so a flag byte of 2 still reads a string.
 */
internal fun DataInputStream.readNullableMetadataString(): String? =
    if (readBoolean()) {
        readMetadataString()
    } else {
        null
    }

/**
 * Returning Nothing lets callers use this in elvis and expression positions.
 */
internal fun metadataError(): Nothing =
    throw ProgrammableBackupMaterialCorruptionException("Invalid encrypted metadata encoding")

class ProgrammableBackupMaterialRecordCodec(
    private val payloadCodec: ProgrammableBackupMaterialPayloadCodec,
    private val lookupTagger: ProgrammableBackupMaterialLookupTagger,
) {
    private companion object {
        /**
         * Every stored or derived tag must be exactly this many bytes, as requireTag checks.
         */
        const val LookupTagBytes = 32

        /**
         * The domain and role strings are written into each BLOB's associated data. Renaming any
         * of them changes the associated data used to open rows that already exist.
         */
        const val AadDomain = "ALNEMEX_PROGRAMMABLE_BACKUP_MATERIAL_AAD_V2"
        const val ArtifactRoleMetadata = "artifact-metadata"
        const val ArtifactRoleManifest = "artifact-manifest"
        const val ArtifactRolePreimage = "artifact-contract-preimage"
        const val ArtifactRoleRedeemScript = "artifact-redeem-script"
        const val ArtifactRoleScriptPublicKey = "artifact-script-public-key"
        const val ContractRoleMetadata = "contract-metadata"
        const val ContractRoleLifecycle = "contract-lifecycle"
        const val ContractRoleRecovery = "contract-recovery"
        const val ContractRoleWatchtower = "contract-watchtower"
    }

    fun walletRootTag(walletRootId: String): ByteArray =
        lookupTagger.walletRootTag(walletRootId)

    fun outpointTag(
        walletRootId: String,
        network: ProgrammableBackupMaterialNetwork,
        outpoint: ProgrammableBackupOutpoint,
    ): ByteArray = lookupTagger.outpointTag(walletRootId, network, outpoint)

    // MessageDigest.isEqual compares without stopping at the first differing byte.
    fun tagsEqual(left: ByteArray, right: ByteArray): Boolean =
        MessageDigest.isEqual(left, right)

    // Tags are derived and size-checked before anything is sealed. The metadata records hex
    // SHA-256 digests of the four payloads, which decodeArtifact checks after opening them.
    fun encodeArtifact(
        batch: ProgrammableBackupMaterialBatch,
        material: ProgrammableBackupArtifactMaterial,
    ): ProgrammableBackupArtifactMaterialEntity {
        val walletTag = lookupTagger.walletRootTag(batch.walletRootId)
        val artifactTag = lookupTagger.artifactTag(
            walletRootId = batch.walletRootId,
            artifactId = material.artifactId,
        )
        requireTag(walletTag)
        requireTag(artifactTag)
        val encodedMetadata = ProgrammableBackupArtifactPrivateMetadata(
            walletRootId = batch.walletRootId,
            network = batch.network.wireValue,
            artifactId = material.artifactId,
            templateId = material.template.wireValue,
            artifactProfile = material.artifactProfile,
            variant = material.variant,
            templateHash = material.templateHash,
            contractScriptPublicKeyVersion = material.contractScriptPublicKeyVersion,
            manifestSha256 = programmableBackupSha256Hex(material.manifestCanonicalJson),
            contractPreimageSha256 = programmableBackupSha256Hex(material.contractPreimageCanonicalJson),
            redeemScriptSha256 = programmableBackupSha256Hex(material.redeemScript),
            contractScriptPublicKeySha256 = programmableBackupSha256Hex(material.contractScriptPublicKey),
        ).let(ProgrammableBackupArtifactPrivateMetadataCodec::encode)
        // The shell exists because associated data is computed from the entity's schema version
        // and tags. Building it first with empty BLOBs lets the seals below use exactly the values
        // that will be stored.
        val shell = ProgrammableBackupArtifactMaterialEntity(
            storageSchemaVersion = 1,
            walletRootTag = walletTag,
            artifactTag = artifactTag,
            encryptedMetadata = ByteArray(0),
            encryptedManifestMaterial = ByteArray(0),
            encryptedContractPreimageMaterial = ByteArray(0),
            encryptedRedeemScriptMaterial = ByteArray(0),
            encryptedContractScriptPublicKeyMaterial = ByteArray(0),
        )
        // These limits (4096, 131072, 65536, 16384, 16384) must match decodeArtifact, or rows
        // written here could fail to open.
        return shell.copy(
            encryptedMetadata = sealBounded(
                encodedMetadata,
                4_096,
                shell.artifactAad(ArtifactRoleMetadata),
            ),
            encryptedManifestMaterial = sealBounded(
                material.manifestCanonicalJson,
                131_072,
                shell.artifactAad(ArtifactRoleManifest),
            ),
            encryptedContractPreimageMaterial = sealBounded(
                material.contractPreimageCanonicalJson,
                65_536,
                shell.artifactAad(ArtifactRolePreimage),
            ),
            encryptedRedeemScriptMaterial = sealBounded(
                material.redeemScript,
                16_384,
                shell.artifactAad(ArtifactRoleRedeemScript),
            ),
            encryptedContractScriptPublicKeyMaterial = sealBounded(
                material.contractScriptPublicKey,
                16_384,
                shell.artifactAad(ArtifactRoleScriptPublicKey),
            ),
        )
    }

    // Five tags are derived, including outpoint and status tags for lookups. Revision and
    // updatedAtMillis go both into clear columns and into encrypted metadata, and decodeContract
    // requires the two copies to agree.
    fun encodeContract(
        batch: ProgrammableBackupMaterialBatch,
        material: ProgrammableBackupContractMaterial,
    ): ProgrammableBackupContractMaterialEntity {
        val walletTag = lookupTagger.walletRootTag(batch.walletRootId)
        val contractTag = lookupTagger.contractTag(batch.walletRootId, material.contractId)
        val artifactTag = lookupTagger.artifactTag(batch.walletRootId, material.artifactId)
        val outpointTag = lookupTagger.outpointTag(batch.walletRootId, batch.network, material.currentOutpoint)
        val statusTag = lookupTagger.statusTag(batch.walletRootId, material.status)
        listOf(walletTag, contractTag, artifactTag, outpointTag, statusTag).forEach(::requireTag)
        val encodedMetadata = ProgrammableBackupContractPrivateMetadata(
            walletRootId = batch.walletRootId,
            network = batch.network.wireValue,
            contractId = material.contractId,
            instanceId = material.instanceId,
            templateId = material.template.wireValue,
            artifactId = material.artifactId,
            outpointTransactionId = material.currentOutpoint.transactionId,
            outpointIndex = material.currentOutpoint.index,
            contractAddress = material.contractAddress,
            contractValueSompi = material.contractValueSompi,
            status = material.status,
            revision = material.revision,
            updatedAtMillis = material.updatedAtMillis,
            expectedTransactionId = material.expectedTransactionId,
            lifecycleSha256 = programmableBackupSha256Hex(material.lifecycleStateCanonicalJson),
            recoverySha256 = material.recoveryExportCanonicalJson?.let { programmableBackupSha256Hex(it) },
            watchtowerSha256 = material.watchtowerRegistrationCanonicalJson?.let { programmableBackupSha256Hex(it) },
        ).let(ProgrammableBackupContractPrivateMetadataCodec::encode)
        // Recovery and watchtower BLOBs start as null and stay null when the material lacks them.
        val shell = ProgrammableBackupContractMaterialEntity(
            storageSchemaVersion = 1,
            walletRootTag = walletTag,
            contractTag = contractTag,
            artifactTag = artifactTag,
            outpointTag = outpointTag,
            statusTag = statusTag,
            revision = material.revision,
            updatedAtMillis = material.updatedAtMillis,
            encryptedMetadata = ByteArray(0),
            encryptedLifecycleMaterial = ByteArray(0),
            encryptedRecoveryMaterial = null,
            encryptedWatchtowerMaterial = null,
        )
        // The limits here (8192, 32768, 65536, 65536) must match decodeContract.
        return shell.copy(
            encryptedMetadata = sealBounded(
                encodedMetadata,
                8_192,
                shell.contractAad(ContractRoleMetadata),
            ),
            encryptedLifecycleMaterial = sealBounded(
                material.lifecycleStateCanonicalJson,
                32_768,
                shell.contractAad(ContractRoleLifecycle),
            ),
            encryptedRecoveryMaterial = material.recoveryExportCanonicalJson?.let { plaintext ->
                sealBounded(plaintext, 65_536, shell.contractAad(ContractRoleRecovery))
            },
            encryptedWatchtowerMaterial = material.watchtowerRegistrationCanonicalJson?.let { plaintext ->
                sealBounded(plaintext, 65_536, shell.contractAad(ContractRoleWatchtower))
            },
        )
    }

    // Metadata is opened before any payload because its wallet root and artifact IDs are needed to
    // recompute the stored tags. Checks then run in this order: tags, network, payload limits and
    // digests, template, then the artifact ID recomputed from the decoded material.
    fun decodeArtifact(
        entity: ProgrammableBackupArtifactMaterialEntity,
    ): DecodedProgrammableBackupArtifactRecord = decodeBoundary {
        entity.requireBoundary()
        val metadata = openBounded(
            entity.encryptedMetadata,
            4_096,
            entity.artifactAad(ArtifactRoleMetadata),
        ).let(ProgrammableBackupArtifactPrivateMetadataCodec::decode)
        requireTagMatch(entity.walletRootTag, lookupTagger.walletRootTag(metadata.walletRootId))
        requireTagMatch(
            entity.artifactTag,
            lookupTagger.artifactTag(metadata.walletRootId, metadata.artifactId),
        )
        // Unknown wire values are rejected rather than mapped to a default network.
        val network = ProgrammableBackupMaterialNetwork.fromWireValue(metadata.network)
            ?: corrupt("Unknown encrypted programmable backup network")
        val manifest = openBounded(
            entity.encryptedManifestMaterial,
            131_072,
            entity.artifactAad(ArtifactRoleManifest),
        )
        val preimage = openBounded(
            entity.encryptedContractPreimageMaterial,
            65_536,
            entity.artifactAad(ArtifactRolePreimage),
        )
        val redeemScript = openBounded(
            entity.encryptedRedeemScriptMaterial,
            16_384,
            entity.artifactAad(ArtifactRoleRedeemScript),
        )
        val scriptPublicKey = openBounded(
            entity.encryptedContractScriptPublicKeyMaterial,
            16_384,
            entity.artifactAad(ArtifactRoleScriptPublicKey),
        )
        // Each digest is recomputed as hex and compared with the string stored in metadata, so a
        // payload that opens but differs from what was recorded is rejected.
        manifest.requireDigest(metadata.manifestSha256)
        preimage.requireDigest(metadata.contractPreimageSha256)
        redeemScript.requireDigest(metadata.redeemScriptSha256)
        scriptPublicKey.requireDigest(metadata.contractScriptPublicKeySha256)
        val template = ProgrammableBackupMaterialTemplate.fromWireValue(metadata.templateId)
            ?: corrupt("Unknown encrypted programmable backup template")
        val material = ProgrammableBackupArtifactMaterial(
            artifactId = metadata.artifactId,
            template = template,
            artifactProfile = metadata.artifactProfile,
            variant = metadata.variant,
            templateHash = metadata.templateHash,
            contractScriptPublicKeyVersion = metadata.contractScriptPublicKeyVersion,
            manifestCanonicalJson = manifest,
            contractPreimageCanonicalJson = preimage,
            redeemScript = redeemScript,
            contractScriptPublicKey = scriptPublicKey,
        )
        // The ID is recomputed from the decoded material and must equal the stored one, tying the
        // metadata's ID to the payloads.
        ProgrammableBackupMaterialIds.artifactId(material)
            .takeIf { it == material.artifactId }
            ?: corrupt("Encrypted programmable backup artifact ID mismatch")
        DecodedProgrammableBackupArtifactRecord(
            walletRootId = metadata.walletRootId,
            network = network,
            material = material,
        )
    }

    // Network is parsed before the tag checks here because the outpoint tag depends on it. Status
    // and outpoint are also reverified against their clear tags.
    fun decodeContract(
        entity: ProgrammableBackupContractMaterialEntity,
    ): DecodedProgrammableBackupContractRecord = decodeBoundary {
        entity.requireBoundary()
        val metadata = openBounded(
            entity.encryptedMetadata,
            8_192,
            entity.contractAad(ContractRoleMetadata),
        ).let(ProgrammableBackupContractPrivateMetadataCodec::decode)
        val network = ProgrammableBackupMaterialNetwork.fromWireValue(metadata.network)
            ?: corrupt("Unknown encrypted programmable backup network")
        val template = ProgrammableBackupMaterialTemplate.fromWireValue(metadata.templateId)
            ?: corrupt("Unknown encrypted programmable backup template")
        val outpoint = ProgrammableBackupOutpoint(
            metadata.outpointTransactionId,
            metadata.outpointIndex,
        )
        requireTagMatch(entity.walletRootTag, lookupTagger.walletRootTag(metadata.walletRootId))
        requireTagMatch(
            entity.contractTag,
            lookupTagger.contractTag(metadata.walletRootId, metadata.contractId),
        )
        requireTagMatch(
            entity.artifactTag,
            lookupTagger.artifactTag(metadata.walletRootId, metadata.artifactId),
        )
        requireTagMatch(
            entity.outpointTag,
            lookupTagger.outpointTag(
                walletRootId = metadata.walletRootId,
                network = network,
                outpoint = outpoint,
            ),
        )
        requireTagMatch(entity.statusTag, lookupTagger.statusTag(metadata.walletRootId, metadata.status))
        // The row's clear revision and timestamp, which the message calls CAS columns, must equal
        // the encrypted copies. For example, a row with revision 5 whose metadata says 4 is
        // rejected.
        if (
            entity.revision != metadata.revision ||
            entity.updatedAtMillis != metadata.updatedAtMillis
        ) {
            corrupt("Open programmable backup CAS columns do not match encrypted metadata")
        }
        val lifecycle = openBounded(
            entity.encryptedLifecycleMaterial,
            32_768,
            entity.contractAad(ContractRoleLifecycle),
        ).also { it.requireDigest(metadata.lifecycleSha256) }
        // Presence of each optional BLOB must match presence of its digest in metadata.
        val recovery = openOptionalBounded(
            entity.encryptedRecoveryMaterial,
            metadata.recoverySha256,
            65_536,
            entity.contractAad(ContractRoleRecovery),
        )
        val watchtower = openOptionalBounded(
            entity.encryptedWatchtowerMaterial,
            metadata.watchtowerSha256,
            65_536,
            entity.contractAad(ContractRoleWatchtower),
        )
        val material = ProgrammableBackupContractMaterial(
            contractId = metadata.contractId,
            instanceId = metadata.instanceId,
            template = template,
            artifactId = metadata.artifactId,
            currentOutpoint = outpoint,
            contractAddress = metadata.contractAddress,
            contractValueSompi = metadata.contractValueSompi,
            status = metadata.status,
            revision = metadata.revision,
            updatedAtMillis = metadata.updatedAtMillis,
            expectedTransactionId = metadata.expectedTransactionId,
            lifecycleStateCanonicalJson = lifecycle,
            recoveryExportCanonicalJson = recovery,
            watchtowerRegistrationCanonicalJson = watchtower,
        )
        // The contract ID is recomputed from wallet root ID, template and instance ID and must
        // equal the stored one.
        ProgrammableBackupMaterialIds.contractId(
            metadata.walletRootId,
            template,
            material.instanceId,
        ).takeIf { it == material.contractId }
            ?: corrupt("Encrypted programmable backup contract ID mismatch")
        DecodedProgrammableBackupContractRecord(
            walletRootId = metadata.walletRootId,
            network = network,
            material = material,
        )
    }

    // Only schema version 1 is accepted, and both clear tags must be 32 bytes.
    private fun ProgrammableBackupArtifactMaterialEntity.requireBoundary() {
        if (storageSchemaVersion != 1) {
            corrupt("Unknown programmable backup artifact storage schema")
        }
        requireTag(walletRootTag)
        requireTag(artifactTag)
    }

    // Revision 0 is accepted, but updatedAtMillis must be positive, so 0 is rejected.
    private fun ProgrammableBackupContractMaterialEntity.requireBoundary() {
        if (
            storageSchemaVersion != 1 ||
            revision < 0L ||
            updatedAtMillis <= 0L
        ) {
            corrupt("Invalid programmable backup contract clear metadata")
        }
        listOf(walletRootTag, contractTag, artifactTag, outpointTag, statusTag).forEach(::requireTag)
    }

    // Sealed BLOBs may exceed the plaintext limit by up to 96 bytes.
    private fun sealBounded(
        plaintext: ByteArray,
        maximumBytes: Int,
        associatedData: ByteArray,
    ): ByteArray = payloadCodec.seal(plaintext, associatedData).also { sealed ->
        if (plaintext.isEmpty() || plaintext.size > maximumBytes || sealed.isEmpty() || sealed.size > maximumBytes + 96) {
            // The plaintext must be 1 to maximumBytes bytes, as openBounded requires on decode, and
            // the sealed size is checked against maximumBytes + 96. Encoding is not wrapped
            // by decodeBoundary, so this throws a payload codec exception rather than a corruption
            // exception.
            throw ProgrammableBackupMaterialPayloadCodecException()
        }
    }

    // The ciphertext size is checked against maximumBytes + 96 before the codec runs, so oversized
    // rows are never opened. The plaintext must then be 1 to maximumBytes; for a manifest, that
    // means up to 131168 sealed bytes and 131072 opened bytes.
    private fun openBounded(
        encrypted: ByteArray,
        maximumBytes: Int,
        associatedData: ByteArray,
    ): ByteArray {
        if (encrypted.isEmpty() || encrypted.size > maximumBytes + 96) {
            corrupt("Encrypted programmable backup BLOB exceeds its limit")
        }
        val opened = payloadCodec.open(encrypted, associatedData)
        if (opened.isEmpty() || opened.size > maximumBytes) {
            corrupt("Decrypted programmable backup BLOB exceeds its limit")
        }
        return opened
    }

    // A BLOB and its digest must be either both present or both absent.
    private fun openOptionalBounded(
        encrypted: ByteArray?,
        expectedSha256: String?,
        maximumBytes: Int,
        associatedData: ByteArray,
    ): ByteArray? {
        // A BLOB without a digest, or a digest without a BLOB, is corruption.
        if ((encrypted == null) != (expectedSha256 == null)) {
            corrupt("Optional programmable backup BLOB presence mismatch")
        }
        if (encrypted != null && expectedSha256 != null) {
            return openBounded(encrypted, maximumBytes, associatedData)
                .also { it.requireDigest(expectedSha256) }
        }
        return null
    }

    // Comparison is plain string equality against the hex from programmableBackupSha256Hex.
    private fun ByteArray.requireDigest(expected: String) {
        if (programmableBackupSha256Hex(this) != expected) {
            corrupt("Programmable backup encrypted BLOB digest mismatch")
        }
    }

    private fun requireTag(value: ByteArray) {
        if (value.size != LookupTagBytes) corrupt("Invalid programmable backup lookup-tag size")
    }

    // Both sides are size-checked first, so a wrongly sized stored tag reports a size error rather
    // than a mismatch.
    private fun requireTagMatch(stored: ByteArray, derived: ByteArray) {
        requireTag(stored)
        requireTag(derived)
        if (!MessageDigest.isEqual(stored, derived)) {
            corrupt("Programmable backup lookup-tag mismatch")
        }
    }

    // Corruption exceptions pass through unchanged to keep their messages. Any other Exception,
    // such as an EOFException or a codec failure, is wrapped as corruption with the original as
    // its cause.
    private inline fun <T> decodeBoundary(block: () -> T): T =
        try {
            block()
        } catch (exception: ProgrammableBackupMaterialCorruptionException) {
            throw exception
        } catch (error: Exception) {
            throw ProgrammableBackupMaterialCorruptionException(cause = error)
        }

    // Layout: length-prefixed domain, 4-byte schema version, length-prefixed role, then the wallet
    // and artifact tags at 32 bytes each. For the metadata role that is 4 + 43 + 4 + 4 + 17 + 32 +
    // 32 = 136 bytes.
    private fun ProgrammableBackupArtifactMaterialEntity.artifactAad(
        blobRole: String,
    ): ByteArray = aadBytes {
        writeAadString(AadDomain)
        writeInt(storageSchemaVersion)
        writeAadString(blobRole)
        writeAadTag(walletRootTag)
        writeAadTag(artifactTag)
    }

    // Adds the contract tag after the wallet tag, but the outpoint and status tags are not part of
    // it. decodeContract instead checks those against tags derived from the decrypted metadata.
    private fun ProgrammableBackupContractMaterialEntity.contractAad(
        blobRole: String,
    ): ByteArray = aadBytes {
        writeAadString(AadDomain)
        writeInt(storageSchemaVersion)
        writeAadString(blobRole)
        writeAadTag(walletRootTag)
        writeAadTag(contractTag)
        writeAadTag(artifactTag)
    }

    // Closing the DataOutputStream flushes it before the bytes are read.
    private inline fun aadBytes(block: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use(block)
            bytes.toByteArray()
        }

    // Strings must be 1 to 128 UTF-8 bytes. This throws a corruption exception even during
    // encoding, because encoding is not wrapped by decodeBoundary.
    private fun DataOutputStream.writeAadString(value: String) {
        val encoded = value.toByteArray(StandardCharsets.UTF_8)
        if (encoded.isEmpty() || encoded.size > 128) {
            corrupt("Invalid programmable backup AAD")
        }
        writeInt(encoded.size)
        write(encoded)
    }

    // The tag is size-checked again here, so a malformed tag can never change the associated data
    // layout.
    private fun DataOutputStream.writeAadTag(value: ByteArray) {
        requireTag(value)
        write(value)
    }

    private fun corrupt(message: String): Nothing =
        throw ProgrammableBackupMaterialCorruptionException(message)
}
