/*
 * Holds one exported backup: schema version, export time, and wallets.
 */
package com.alnemex.android.wallet

data class WalletV2BackupBundle(
    val schemaVersion: Int,
    val exportedAtMillis: Long,
    val wallets: List<WalletV2BackupWallet>,
)
