package com.alnemex.android.wallet.identity

/** One contact of a recovery snapshot: its stored state and its identity history. */
data class WalletIdentityRecoveryContact(
    val storedContact: WalletIdentityStoredContact,
    val history: List<WalletIdentityRecoveryHistoryEntry>,
)
