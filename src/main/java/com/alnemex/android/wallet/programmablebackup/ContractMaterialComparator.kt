/*
 * Orders contract materials by contractId alone via compareValues, so two materials with equal ids
 * compare as zero.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ContractMaterialComparator : Comparator<ProgrammableBackupContractMaterial> {
    override fun compare(
        left: ProgrammableBackupContractMaterial,
        right: ProgrammableBackupContractMaterial,
    ): Int = compareValues(left.contractId, right.contractId)
}
