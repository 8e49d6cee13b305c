/*
 * Holds one stored backup artifact record as plain data: a schema version, two byte-array tags and
 * five encrypted byte-array payloads.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupArtifactMaterialEntity(
    val storageSchemaVersion: Int,
    val walletRootTag: ByteArray,
    val artifactTag: ByteArray,
    val encryptedMetadata: ByteArray,
    val encryptedManifestMaterial: ByteArray,
    val encryptedContractPreimageMaterial: ByteArray,
    val encryptedRedeemScriptMaterial: ByteArray,
    val encryptedContractScriptPublicKeyMaterial: ByteArray,
)
