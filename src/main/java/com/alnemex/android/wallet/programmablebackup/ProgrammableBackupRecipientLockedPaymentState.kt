/*
 * Holds one recipient-locked payment record: owning template, instance and wallet root, contract
 * outpoint, covenant and value, lifecycle status, optional expected and terminal transaction ids,
 * and a revision counter.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupRecipientLockedPaymentState(
    val schemaVersion: Int,
    val templateId: String,
    val instanceId: String,
    val walletRootId: String,
    val network: String,
    val artifactProfile: String,
    val status: ProgrammableBackupRecipientLockedPaymentStatus,
    val contractOutpoint: ProgrammableBackupLifecycleOutpoint,
    val covenantId: String,
    val contractValue: Long,
    val expectedTransactionId: String?,
    val terminalTransactionId: String?,
    val revision: Long,
    val updatedAtMillis: Long,
)
