/*
 * Groups one wallet root's network, artifacts and contracts; copyDetached rebuilds the batch by
 * calling copyDetached on every artifact and contract, and keeps the root id and network as they
 * are.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupMaterialBatch(
    val walletRootId: String,
    val network: ProgrammableBackupMaterialNetwork,
    val artifacts: List<ProgrammableBackupArtifactMaterial>,
    val contracts: List<ProgrammableBackupContractMaterial>,
) {
    fun copyDetached(): ProgrammableBackupMaterialBatch =
        ProgrammableBackupMaterialBatch(
            walletRootId = walletRootId,
            network = network,
            artifacts = artifacts.map { it.copyDetached() },
            contracts = contracts.map { it.copyDetached() },
        )
}
