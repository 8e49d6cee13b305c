/*
 * Adds a tie-breaker to an existing ordering: backups that the previous comparator treats as equal
 * are ordered by ascending backupId.
 */
package com.alnemex.android.wallet

import kotlin.comparisons.compareValues

class ValidatedProgrammableThenBy1<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {

        val cmp = previous.compare(a, b)

        if (cmp != 0) return cmp

        return compareValues((a as WalletV2ProgrammableProtectionBundleBackup).backupId, (b as WalletV2ProgrammableProtectionBundleBackup).backupId)

    }

}
