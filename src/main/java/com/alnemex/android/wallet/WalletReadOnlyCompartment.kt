/*
 * Names the read-only wallet compartments and maps stored wire strings back to them.
 */
package com.alnemex.android.wallet

enum class WalletReadOnlyCompartment(val wireValue: String) {
    Legacy("legacy"),
    Payments("payments"),
    Identity("identity"),
    Savings("savings"),
    Recovery("recovery");

    companion object {
        /**
         * Input is trimmed and US-lowercased, so " Savings " matches Savings, and unknown text
         * gives null.
         */
        fun fromWire(value: String): WalletReadOnlyCompartment? = entries.firstOrNull {
            it.wireValue == value.trim().lowercase(java.util.Locale.US)
        }
    }
}
