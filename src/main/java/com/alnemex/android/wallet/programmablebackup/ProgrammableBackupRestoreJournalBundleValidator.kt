/*
 * Declares a single-method hook that checks a canonical bundle and returns its validated form.
 */
package com.alnemex.android.wallet.programmablebackup

fun interface ProgrammableBackupRestoreJournalBundleValidator {
    fun validate(canonicalBundle: ByteArray): ProgrammableBackupRestoreJournalValidatedBundle
}
