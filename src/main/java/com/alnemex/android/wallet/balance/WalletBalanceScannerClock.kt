/*
 * Supplies the current time in milliseconds to the balance scanner.
 */
package com.alnemex.android.wallet.balance

interface WalletBalanceScannerClock {
    fun nowMillis(): Long
}
