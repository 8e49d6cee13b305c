/*
 * Carries one KNS media upload journal entry as plain fields: handle, state string, millisecond
 * timestamps and payload string.
 */
package com.alnemex.android.wallet

data class WalletV2KnsMediaUploadJournalBackup(
    val handle: String,
    val state: String,
    val nextAttemptAtMillis: Long,
    val retainedUntilMillis: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val decryptedPayloadBase64Url: String,
)
