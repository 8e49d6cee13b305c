/*
 * Pairs each status with the lowercase string used on the wire.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupWatchtowerStatus(val wireValue: String) {
    ACTIVE("active"),
    READY("ready"),
    EXECUTING("executing"),
    RECOVERED("recovered"),
    CANCELLED("cancelled"),
    EXTERNALLY_SPENT("externally_spent"),
    FAILED("failed"),
    SUPERSEDED("superseded");

    companion object {
        /**
         * Searches entries linearly for an exact match. An unknown or differently cased value,
         * such as "Active", returns null rather than throwing.
         */
        fun fromWire(value: String): ProgrammableBackupWatchtowerStatus? {
            return entries.firstOrNull { it.wireValue == value }
        }
    }
}
