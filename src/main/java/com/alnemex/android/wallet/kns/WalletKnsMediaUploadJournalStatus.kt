/*
 * Plaintext status view of a journal entry, with the state parsed into the enum.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsMediaUploadJournalStatus(
    val handle: String,
    val state: WalletKnsMediaUploadJournalState,
    val nextAttemptAtMillis: Long,
    val retainedUntilMillis: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
) {
    /**
     * Hides the handle and shows only the state's storage value when printed.
     */
    override fun toString(): String =
        "WalletKnsMediaUploadJournalStatus(handle=[redacted], state=${state.storageValue})"
}
