/*
 * Holds one stored contract record as opaque byte tags and encrypted byte blobs, plus plain schema
 * version, revision and timestamp numbers.
 */
package com.alnemex.android.wallet.programmablebackup

/**
 * Metadata and lifecycle material are always present, while recovery and watchtower material may
 * be null.
 */
data class ProgrammableBackupContractMaterialEntity(
    val storageSchemaVersion: Int,
    val walletRootTag: ByteArray,
    val contractTag: ByteArray,
    val artifactTag: ByteArray,
    val outpointTag: ByteArray,
    val statusTag: ByteArray,
    val revision: Long,
    val updatedAtMillis: Long,
    val encryptedMetadata: ByteArray,
    val encryptedLifecycleMaterial: ByteArray,
    val encryptedRecoveryMaterial: ByteArray?,
    val encryptedWatchtowerMaterial: ByteArray?,
)
