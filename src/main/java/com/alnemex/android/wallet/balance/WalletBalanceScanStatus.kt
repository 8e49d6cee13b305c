/*
 * Maps scan statuses to and from their stored strings. Reading back a string that matches no
 * status throws a storage exception instead of falling back to a default.
 */
package com.alnemex.android.wallet.balance

enum class WalletBalanceScanStatus(val persistedValue: String) {
    Fresh("fresh"),
    Stale("stale"),
    Failed("failed"),
    Invalid("invalid");

    companion object {
        fun fromPersistedValue(value: String): WalletBalanceScanStatus =
            entries.singleOrNull { it.persistedValue == value }
                ?: throw WalletBalanceStorageException("Unsupported persisted scan status")
    }
}
