/*
 * Maps the lowercase wire identifiers of the four protected-funds templates to enum entries.
 */
package com.alnemex.android.wallet

import java.util.Locale

enum class ProtectedFundsTemplateKind(val wireValue: String) {
    RecipientLock("recipient_lock"),
    ScheduledPayment("scheduled_payment"),
    SavingsLock("savings_lock"),
    InactivityProtection("inactivity_protection");

    companion object {
        /**
         * Trims and lowercases with Locale.US before matching, so " Savings_Lock " yields
         * SavingsLock, while null or an unknown value returns null.
         */
        fun fromWire(value: String?): ProtectedFundsTemplateKind? =
            entries.firstOrNull { it.wireValue == value?.trim()?.lowercase(Locale.US) }
    }
}
