/*
 * An immutable record of fourteen fields. It ties contract and instance ids to a wallet root,
 * network, template, outpoint and covenant id, alongside sompi amounts, hash strings, an owner key
 * hex and a DAA score.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchLifecycleBinding(
    val contractId: String,
    val walletRootId: String,
    val network: ProgrammableBackupMaterialNetwork,
    val template: ProgrammableBackupMaterialTemplate,
    val instanceId: String,
    val outpoint: ProgrammableBackupOutpoint,
    val covenantId: String,
    val contractValueSompi: Long,
    val recoveryStateSha256: String,
    val beneficiaryCommitment: String,
    val contractScriptHash: String,
    val ownerPublicKeyHex: String,
    val maximumExecutorBountySompi: Long,
    val readyDaaScore: Long,
)
