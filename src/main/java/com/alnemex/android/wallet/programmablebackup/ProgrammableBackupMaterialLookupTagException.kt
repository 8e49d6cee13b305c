/*
 * An IllegalStateException with a fixed lookup-tagging failure message and an optional cause.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupMaterialLookupTagException(
    cause: Throwable? = null,
) : IllegalStateException("Programmable backup lookup tagging failed", cause)
