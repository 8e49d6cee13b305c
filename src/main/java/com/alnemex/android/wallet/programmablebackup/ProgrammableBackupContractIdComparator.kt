/*
 * Orders contract materials ascending by contractId, using the natural ordering of that id.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ProgrammableBackupContractIdComparator : Comparator<ProgrammableBackupContractMaterial> {
    /**
     * Returns zero when both ids are equal.
     */
    override fun compare(
        left: ProgrammableBackupContractMaterial,
        right: ProgrammableBackupContractMaterial,
    ): Int = compareValues(left.contractId, right.contractId)
}
