/*
 * Lists the receipt kinds, each tied to its string wire form, and lets fromWire map a string back
 * to its kind.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupWatchtowerReceiptKind(val wireValue: String) {
    REGISTRATION("registration"),
    OBSERVATION("observation"),
    READY("ready"),
    EXECUTION_STARTED("execution_started"),
    EXECUTION_ACCEPTED("execution_accepted"),
    OWNER_CANCELLED("owner_cancelled"),
    EXTERNAL_SPEND("external_spend"),
    REORG("reorg"),
    FAILURE("failure"),
    FATAL_FAILURE("fatal_failure");

    companion object {
        /**
         * Matches exactly and case-sensitively, so an unknown string gives null instead of
         * throwing.
         */
        fun fromWire(value: String): ProgrammableBackupWatchtowerReceiptKind? =
            entries.firstOrNull { it.wireValue == value }
    }
}
