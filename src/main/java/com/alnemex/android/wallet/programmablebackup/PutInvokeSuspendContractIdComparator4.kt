/*
 * Compares two items by contractId using compareValues. Both are cast first, so null or a foreign
 * type throws.
 */
package com.alnemex.android.wallet.programmablebackup

// Orders contract materials by contract id.
class PutInvokeSuspendContractIdComparator4<T> : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int = compareValues(
        (left as ProgrammableBackupContractMaterial).contractId,
        (right as ProgrammableBackupContractMaterial).contractId,
    )
}
