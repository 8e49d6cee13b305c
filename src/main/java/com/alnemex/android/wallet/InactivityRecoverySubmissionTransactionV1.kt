/*
 * Holds one version-1 submission transaction: inputs, outputs, lock time, subnetwork, gas, hex
 * payload and storage mass.
 */
package com.alnemex.android.wallet

data class InactivityRecoverySubmissionTransactionV1(
    val version: Int,
    val inputs: List<InactivityRecoverySubmissionInputV1>,
    val outputs: List<InactivityRecoverySubmissionOutputV1>,
    val lockTime: Long,
    val subnetworkId: String,
    val gas: Long,
    val payloadHex: String,
    val storageMass: Long,
)
