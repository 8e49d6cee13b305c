/*
 * Internal IllegalStateException for corrupt programmable backup material, with a default message
 * and an optional cause.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ProgrammableBackupMaterialCorruptionException(
    message: String = "Corrupt programmable backup material",
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
