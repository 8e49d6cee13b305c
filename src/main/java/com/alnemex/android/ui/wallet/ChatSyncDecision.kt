/*
 * A single chat sync run, described as data. Each flag switches on one sync stage. The address,
 * transaction and limit fields narrow or bound that run. Defaults leave the run untargeted and
 * unlimited, with no outbox work, history catch-up attempted and no manual catch-up required.
 */
package com.alnemex.android.ui.wallet

/**
 * Null limits and targets mean the field does not restrict the run, while an explicit peer list
 * that is empty stays distinct from a null one.
 */
data class ChatSyncDecision(
    val trigger: ChatSyncTrigger,
    val shouldSyncIndexerChats: Boolean,
    val shouldSyncIncrementalChats: Boolean,
    val shouldSyncPendingReceipts: Boolean,
    val shouldRetryPendingReceipts: Boolean,
    val reason: String,
    val pendingReceiptPeerAddress: String? = null,
    val targetPeerAddress: String? = null,
    val additionalTargetPeerAddresses: List<String> = emptyList(),
    val explicitIncrementalPeerAddresses: List<String>? = null,
    val targetTxId: String? = null,
    val targetOnly: Boolean = false,
    val recentPeerLimit: Int? = null,
    val recentContactLimit: Int? = null,
    val contextualFetchLimit: Int? = null,
    val shouldBroadcastPendingOutbox: Boolean = false,
    val shouldResetInterruptedOutbox: Boolean = false,
    val broadCatchupWalletAddress: String? = null,
    val attemptHistoryCatchup: Boolean = true,
    val requiresManualCatchup: Boolean = false,
)
