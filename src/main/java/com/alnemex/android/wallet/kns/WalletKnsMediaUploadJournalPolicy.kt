package com.alnemex.android.wallet.kns

internal object WalletKnsMediaUploadJournalPolicy {
    // An upload claim lasts no longer than its authorization window.
    const val UPLOAD_CLAIM_LEASE_MILLIS = 60_000L
}
