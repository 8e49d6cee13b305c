/*
 * Groups pending-reveal and media-upload-journal records under a schema version, wallet root id
 * and network.
 */
package com.alnemex.android.wallet

data class WalletV2KnsRecoveryBackup(
    val schemaVersion: Int,
    val walletRootId: String,
    val network: String,
    val pendingReveals: List<WalletV2KnsPendingRevealBackup>,
    val mediaUploadJournals: List<WalletV2KnsMediaUploadJournalBackup>
)
