/*
 * Single-method switch for allowing new journal work; the shared Disabled instance always answers
 * false.
 */
package com.alnemex.android.wallet.kns

fun interface WalletKnsMediaUploadJournalGate {
    fun isNewWorkEnabled(): Boolean

    companion object {
        val Disabled: WalletKnsMediaUploadJournalGate =
            WalletKnsMediaUploadJournalGate { false }
    }
}
