/*
 * Lists the supported contract templates, each paired with its versioned serialized string.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupMaterialTemplate(val wireValue: String) {
    RECIPIENT_LOCKED_PAYMENT("recipient_locked_payment_v1"),
    SCHEDULED_PAYMENT("scheduled_payment_v1"),
    ALLOWLIST_VAULT("allowlist_vault_v1"),
    SAVINGS_TIMELOCK("savings_timelock_v1"),
    INACTIVITY_VAULT("inactivity_vault_v1");

    companion object {
        /**
         * Returns null for an unknown or differently cased value instead of throwing.
         */
        fun fromWireValue(value: String): ProgrammableBackupMaterialTemplate? =
            entries.firstOrNull { it.wireValue == value }
    }
}
