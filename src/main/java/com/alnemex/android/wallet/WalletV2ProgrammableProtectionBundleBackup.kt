/*
 * Holds one bundle's backup id, export time in milliseconds and canonical JSON text.
 */
package com.alnemex.android.wallet

data class WalletV2ProgrammableProtectionBundleBackup(
    val backupId: String,
    val exportedAtMillis: Long,
    val canonicalBundleJson: String
)
