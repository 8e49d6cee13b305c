/*
 * Holds decoded contract material together with the wallet root id and network it belongs to.
 */
package com.alnemex.android.wallet.programmablebackup

data class DecodedProgrammableBackupContractRecord(
    val walletRootId: String,
    val network: ProgrammableBackupMaterialNetwork,
    val material: ProgrammableBackupContractMaterial,
)
