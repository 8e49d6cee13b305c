/*
 * Signals a rejected restore, carrying its failure reason and an optional cause.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupMaterialRestoreException(
    val failure: ProgrammableBackupMaterialRestoreFailure,
    cause: Throwable? = null,
) : IllegalStateException("Programmable backup material restore rejected: $failure", cause)
