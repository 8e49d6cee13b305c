/*
 * Lists the spend classes of a stored UTXO, each paired with the string used to persist it.
 */
package com.alnemex.android.wallet.balance

enum class WalletBalanceSpendClass(val persistedValue: String) {
    Unknown("unknown"),
    Normal("normal"),
    Covenant("covenant");

    companion object {
        /**
         * Exactly one entry must match. An unrecognised string throws a storage exception instead
         * of falling back to Unknown.
         */
        fun fromPersistedValue(value: String): WalletBalanceSpendClass =
            entries.singleOrNull { it.persistedValue == value }
                ?: throw WalletBalanceStorageException("Unsupported persisted UTXO spend class")
    }
}
