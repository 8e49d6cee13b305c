/*
 * Holds the journal row fields kept in cleartext; the AAD codec writes them in this declaration
 * order.
 */
package com.alnemex.android.wallet.kns

@SensitiveAndroidWallet
internal data class WalletKnsMediaUploadJournalClearMetadata(
    val handle: String,
    val state: String,
    val nextAttemptAtMillis: Long,
    val retainedUntilMillis: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
