/*
 * Holds the values that identify one backup plan and its on-chain contract output, as a data class
 * with value equality and copy.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchtowerPlanBinding(
    val planId: String,
    val sequence: Long,
    val network: String,
    val transactionId: String,
    val outputIndex: Long,
    val contractAddress: String,
    val contractValueSompi: Long,
    val artifactManifestSha256: String,
    val templateHash: String,
    val contractScriptPublicKeyVersion: Int,
    val contractScriptPublicKeyHex: String,
)
