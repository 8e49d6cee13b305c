/*
 * Lists the lot selection methods, each paired with the string persisted for it.
 */
package com.alnemex.android.wallet.ledger

public enum class PaymentLotSelectionMethod(public val persistedValue: String) {
    Fifo(persistedValue = "fifo"),
    Lifo(persistedValue = "lifo"),
    Specific(persistedValue = "specific"),
}
