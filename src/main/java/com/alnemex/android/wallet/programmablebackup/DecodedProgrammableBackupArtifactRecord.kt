/*
 * Holds decoded artifact material together with the wallet root id and network it belongs to.
 */
package com.alnemex.android.wallet.programmablebackup

data class DecodedProgrammableBackupArtifactRecord(
    val walletRootId: String,
    val network: ProgrammableBackupMaterialNetwork,
    val material: ProgrammableBackupArtifactMaterial,
)
