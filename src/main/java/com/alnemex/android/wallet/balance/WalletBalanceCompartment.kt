/*
 * Names the balance compartments, each tied to the string it is stored as.
 */
package com.alnemex.android.wallet.balance

enum class WalletBalanceCompartment(val persistedValue: String) {
    Legacy("legacy"),
    Payments("payments"),
    Identity("identity"),
    Savings("savings"),
    Recovery("recovery");

    companion object {
        /**
         * An unmatched stored string throws instead of defaulting to any compartment.
         */
        fun fromPersistedValue(value: String): WalletBalanceCompartment =
            entries.singleOrNull { it.persistedValue == value }
                ?: throw WalletBalanceStorageException("Unsupported persisted balance compartment")
    }
}
