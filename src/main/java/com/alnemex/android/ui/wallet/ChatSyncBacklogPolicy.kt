/*
 * Decides whether a new chat sync request must wait behind running work, and folds queued requests
 * into one. shouldDefer reports true while any of three sync or broadcast jobs is busy. merge
 * combines the pending and incoming ChatSyncDecision field by field: incoming nullable values win
 * when present, each boolean flag is widened or narrowed, and peer lists and reason strings are
 * deduplicated.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale

object ChatSyncBacklogPolicy {
    /**
     * Caps how many distinct reasons stay spelled out in a merged reason string; the rest collapse
     * into a more(n) suffix.
     */
    private const val maxMergedReasons = 4

    fun shouldDefer(
        isChatSyncLoading: Boolean,
        isPendingReceiptSyncLoading: Boolean,
        isOutboxBroadcasting: Boolean
    ): Boolean {
        return isChatSyncLoading || isPendingReceiptSyncLoading || isOutboxBroadcasting
    }

    fun merge(existing: ChatSyncDecision?, incoming: ChatSyncDecision): ChatSyncDecision {
        // With nothing queued, the incoming decision is returned as is, so no reason or peer
        // normalization happens.
        if (existing == null) {
            return incoming
        }
        // Most flags are OR-ed so no requested work is dropped, while targetOnly and
        // attemptHistoryCatchup are AND-ed and stay true only if both requests set them.
        return ChatSyncDecision(
            trigger = incoming.trigger,
            shouldSyncIndexerChats = existing.shouldSyncIndexerChats || incoming.shouldSyncIndexerChats,
            shouldSyncIncrementalChats = existing.shouldSyncIncrementalChats ||
                incoming.shouldSyncIncrementalChats,
            shouldSyncPendingReceipts = existing.shouldSyncPendingReceipts ||
                incoming.shouldSyncPendingReceipts,
            shouldRetryPendingReceipts = existing.shouldRetryPendingReceipts ||
                incoming.shouldRetryPendingReceipts,
            reason = mergeReasons(existing.reason, incoming.reason),
            pendingReceiptPeerAddress = incoming.pendingReceiptPeerAddress ?: existing.pendingReceiptPeerAddress,
            targetPeerAddress = incoming.targetPeerAddress ?: existing.targetPeerAddress,
            additionalTargetPeerAddresses = mergedTargetPeers(existing, incoming),
            explicitIncrementalPeerAddresses = mergeExplicitPeerAddresses(
                existing.explicitIncrementalPeerAddresses,
                incoming.explicitIncrementalPeerAddresses
            ),
            targetTxId = incoming.targetTxId ?: existing.targetTxId,
            targetOnly = existing.targetOnly && incoming.targetOnly,
            recentPeerLimit = mergeLimit(existing.recentPeerLimit, incoming.recentPeerLimit),
            recentContactLimit = mergeLimit(existing.recentContactLimit, incoming.recentContactLimit),
            contextualFetchLimit = mergeLimit(existing.contextualFetchLimit, incoming.contextualFetchLimit),
            shouldBroadcastPendingOutbox = existing.shouldBroadcastPendingOutbox ||
                incoming.shouldBroadcastPendingOutbox,
            shouldResetInterruptedOutbox = existing.shouldResetInterruptedOutbox ||
                incoming.shouldResetInterruptedOutbox,
            broadCatchupWalletAddress = incoming.broadCatchupWalletAddress ?: existing.broadCatchupWalletAddress,
            attemptHistoryCatchup = existing.attemptHistoryCatchup && incoming.attemptHistoryCatchup,
            requiresManualCatchup = existing.requiresManualCatchup || incoming.requiresManualCatchup
        )
    }

    /**
     * Trims both sides' primary and extra targets and drops blanks. It keeps the first spelling of
     * each address, ignoring case, then removes the address the merge keeps as targetPeerAddress
     * so it is not listed twice. Example: existing target A, incoming target b, incoming extra a
     * gives A, b, then [A].
     */
    private fun mergedTargetPeers(existing: ChatSyncDecision, incoming: ChatSyncDecision): List<String> =
        (listOfNotNull(existing.targetPeerAddress) + existing.additionalTargetPeerAddresses +
            listOfNotNull(incoming.targetPeerAddress) + incoming.additionalTargetPeerAddresses)
            .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .distinctBy { it.lowercase(Locale.US) }
            .filterNot { it.equals(incoming.targetPeerAddress ?: existing.targetPeerAddress, ignoreCase = true) }

    /**
     * Null on either side yields null; otherwise the larger limit wins, so 20 and 50 give 50.
     */
    private fun mergeLimit(existing: Int?, incoming: Int?): Int? =
        if (existing == null || incoming == null) {
            null
        } else {
            maxOf(existing, incoming)
        }

    private fun mergeExplicitPeerAddresses(
        existing: List<String>?,
        incoming: List<String>?
    ): List<String>? =
        if (existing == null || incoming == null) {
            null
        } else {
            normalizedNoPushDirectPeers(existing + incoming)
        }

    private fun mergeReasons(existing: String, incoming: String): String {
        // Splitting on + and removing duplicates in first-seen order keeps repeated merges from
        // piling up the same reason.
        val reasons = (existing.split("+") + incoming.split("+"))
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
        return if (reasons.size <= maxMergedReasons) {
            reasons.joinToString("+")
        } else {
            // Example: a+b+c merged with d+e gives five reasons, shown as a+b+c+d+more(1).
            val visibleReasons = reasons.take(maxMergedReasons)
            val hiddenCount = reasons.size - visibleReasons.size
            "${visibleReasons.joinToString("+")}+more($hiddenCount)"
        }
    }
}
