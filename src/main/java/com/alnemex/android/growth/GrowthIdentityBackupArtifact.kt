/*
 * Holds an exported backup's export time, byte size and receipt material.
 */
package com.alnemex.android.growth

data class GrowthIdentityBackupArtifact(
    val exportedAtMillis: Long,
    val backupBytes: Long,
    val receiptMaterial: String,
)
