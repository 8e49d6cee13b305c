/*
 * Maps each experimental wallet capability to its wire string and its catalog, consent and warning
 * versions, and turns a received string back into a capability through fromWire.
 */
package com.alnemex.android.wallet

/**
 * Experimental capability identifiers and their wire values.
 */
enum class WalletV2ExperimentalCapability(
    val wireValue: String,
    val introducedCatalogVersion: Int = 1,
    val currentConsentVersion: Int = 1,
    val introducedWarningVersion: Int = 1,
) {
    /**
     * No entry passes version arguments, so every catalog, consent and warning version is 1.
     */
    SeparateAddresses("separate_addresses"),
    AddressPrivacy("address_privacy"),
    IdentityRotation("identity_rotation"),
    RecipientLockedPayments("recipient_locked_payments"),
    ScheduledPayments("scheduled_payments"),
    SavingsRules("savings_rules"),
    InactivityRecovery("inactivity_recovery"),
    ProgrammableProtection("programmable_protection"),
    PaymentRecordsExport("payment_records_export");

    companion object {
        /**
         * Exact, case-sensitive match on wireValue; an unknown string gives null.
         */
        fun fromWire(value: String): WalletV2ExperimentalCapability? =
            entries.firstOrNull { it.wireValue == value }
    }
}
