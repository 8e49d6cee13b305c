/*
 * Caps for stored backup material: a storage schema version, per-field byte sizes, a whole-bundle
 * size, and artifact and contract counts.
 */
package com.alnemex.android.wallet.programmablebackup

internal object ProgrammableBackupMaterialLimits {
    const val StorageSchemaVersion: Int = 1
    const val MaximumManifestBytes: Int = 128 * 1024
    const val MaximumContractPreimageBytes: Int = 64 * 1024
    const val MaximumLifecycleBytes: Int = 32 * 1024
    const val MaximumRecoveryBytes: Int = 64 * 1024
    const val MaximumWatchtowerBytes: Int = 64 * 1024
    const val MaximumScriptBytes: Int = 16 * 1024
    const val MaximumArtifactMetadataBytes: Int = 4 * 1024
    const val MaximumContractMetadataBytes: Int = 8 * 1024
    const val MaximumCodecOverheadBytes: Int = 96
    const val MaximumBundleBytes: Int = 1024 * 1024
    const val MaximumArtifacts: Int = 64
    const val MaximumContracts: Int = 512
    /**
     * 512 + 1 = 513, so a read capped at this value returns 513 rows exactly when more than
     * MaximumContracts rows are stored.
     */
    const val MaximumQueryRows: Int = MaximumContracts + 1
}
