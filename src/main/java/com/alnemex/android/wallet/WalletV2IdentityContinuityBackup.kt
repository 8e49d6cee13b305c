/*
 * Groups a wallet root's identity contacts, history, chat bindings and delivery checkpoints for
 * one network under a schema version.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityChatBindingEntity
import com.alnemex.android.wallet.identity.WalletIdentityContactEntity
import com.alnemex.android.wallet.identity.WalletIdentityDeliveryEntity
import com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity

/**
 * Holds values only: nothing here validates schemaVersion or network, and any list may be empty.
 */
data class WalletV2IdentityContinuityBackup(
    val schemaVersion: Int,
    val walletRootId: String,
    val network: String,
    val contacts: List<WalletIdentityContactEntity>,
    val history: List<WalletIdentityHistoryEntity>,
    val chatBindings: List<WalletIdentityChatBindingEntity>,
    val deliveryCheckpoints: List<WalletIdentityDeliveryEntity>,
)
