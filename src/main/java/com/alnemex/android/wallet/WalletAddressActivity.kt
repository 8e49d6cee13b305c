/*
 * Activity of an address: used, with an optional last-transaction time; unused; or unknown.
 */
package com.alnemex.android.wallet

sealed class WalletAddressActivity {
    data class Used(val lastTransactionAtMillis: Long?) : WalletAddressActivity()

    data object Unused : WalletAddressActivity()

    data object Unknown : WalletAddressActivity()
}
