package com.alnemex.android.wallet.identity

/**
 * Room preimage captured before a backup root is removed, used to restore it on compensation.
 */
data class WalletIdentityBackupSnapshot(
    val contacts: List<WalletIdentityContactEntity>,
    val history: List<WalletIdentityHistoryEntity>,
    val chatBindings: List<WalletIdentityChatBindingEntity>,
    val deliveryCheckpoints: List<WalletIdentityDeliveryEntity>,
    val owners: List<WalletIdentityBackupOwnerEntity>,
)
