/*
 * Storage behind the ledger: reads per hash, and multi-entry commits that report success.
 */
package com.alnemex.android.wallet

interface WalletRevisionLedgerBackend {
    fun read(walletBindingHash: String): WalletRevisionRead

    fun commit(updates: Map<String, Long>): Boolean
}
