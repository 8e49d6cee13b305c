/*
 * Primary sort key for WalletV2ProgrammableProtectionBundleBackup items: orders them by
 * exportedAtMillis ascending, with the oldest export first.
 */
package com.alnemex.android.wallet

import kotlin.comparisons.compareValues

class ValidatedProgrammableCompareBy1<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =

        compareValues((a as WalletV2ProgrammableProtectionBundleBackup).exportedAtMillis, (b as WalletV2ProgrammableProtectionBundleBackup).exportedAtMillis)

}
