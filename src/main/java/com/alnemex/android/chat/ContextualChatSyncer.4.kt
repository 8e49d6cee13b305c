package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContextualAliasRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.protocol.ContextualAliasPolicy
import java.util.LinkedHashSet
import java.util.Locale

class ContextualChatSyncer(
    private val database: AlneMexDatabase,
    private val appContext: Context? = null,
) {

    suspend fun consumePreparedPeerPass(
        wallet: StoredWallet,
        prepared: PreparedPeerPass,
        scopeIsCurrent: () -> Boolean = { true },
    ): ContextualChatSyncResult {
        requirePeerScopeCurrent(scopeIsCurrent)
        val ingestor = contextualMessageIngestor()
        // Insertion-ordered and duplicate-free, so a tx id seen by several stages is marked once.
        val processedContextualTxIds = LinkedHashSet<String>()
        var inserted = 0
        var learnedAliasRows = 0
        var refreshCount = 0
        for (candidate in prepared.contextualMessages) {
            requirePeerScopeCurrent(scopeIsCurrent)
            inserted += ingestContextualAndBackfillQuotedTarget(
                ingestor = ingestor,
                message = candidate.message,
                wallet = wallet,
                scanAddress = wallet.address,
                peerAddr = candidate.peerAddress,
                direction = candidate.direction,
                expectedRecipientAddress = candidate.expectedRecipientAddress,
                requireDecryptable = candidate.requireDecryptable,
                scopeIsCurrent = scopeIsCurrent,
                processedContextualTxIds = processedContextualTxIds,
            )
            // Scope is checked again after each ingest, before any alias write.
            requirePeerScopeCurrent(scopeIsCurrent)
            // Same trim and Locale.US lowercase as candidate preparation, so ids match the set
            // whatever their case or padding.
            val txId = candidate.message.txId.trim().lowercase(Locale.US)
            // An alias is learned only from a message handled in this pass or already stored
            // stably.
            val coveredStably = txId in processedContextualTxIds || hasStableMessage(txId)
            if (coveredStably && candidate.learnedAliasSource != null) {
                // Counts every such candidate, even when the alias is rejected or unchanged.
                learnedAliasRows += 1
                if (ContextualAliasPolicy.kasiaBaseAliasOrNull(candidate.message.alias) != null) {
                    val changed = ContextualAliasRepository(database)
                        .upsertAlias(
                            peerAddress = prepared.peerAddress,
                            alias = candidate.message.alias,
                            source = candidate.learnedAliasSource,
                        )
                    if (changed) {
                        refreshCount += 1
                    }
                }
            }
        }
        // Handshakes see the contextual ids, and payments see both earlier sets, so this order
        // matters.
        val handshakeIngest = ingestPreparedHandshakes(wallet, prepared, processedContextualTxIds, scopeIsCurrent)
        processedContextualTxIds += handshakeIngest.processedWithoutStableMessage
        val paymentIngest = ingestPreparedPayments(wallet, prepared, processedContextualTxIds, scopeIsCurrent)
        processedContextualTxIds += paymentIngest.processedWithoutStableMessage
        requirePeerScopeCurrent(scopeIsCurrent)
        // Marked only after all three stages and a final scope check.
        markProcessedTxIds(wallet.address, processedContextualTxIds)
        // Notify only when an alias row actually changed, and run it after commit.
        if (refreshCount > 0) {
            appContext?.let { context ->
                runOrDeferPostCommitEffect {
                    ChatNotifier.showContactRefresh(context = context.applicationContext)
                }
            }
        }
        return ContextualChatSyncResult(
            fetched = prepared.fetched,
            messages = inserted + handshakeIngest.inserted + paymentIngest.inserted,
            learnedAliases = learnedAliasRows,
        )
    }

}

// Keeps the candidates whose normalized tx id the repository still wants processed;
// ids found in continuationTxIds are allowed as internal continuations.
private suspend fun <T> preparePeerPassCandidates(
    repository: MessageRepository,
    continuationTxIds: Set<String>,
    candidates: List<T>,
    txIdOf: (T) -> String,
): List<T> {
    return candidates.filter { candidate ->
        val txId = txIdOf(candidate).trim().lowercase(Locale.US)
        repository.shouldProcessIndexerControlTxId(
            txId = txId,
            allowInternalContinuation = txId in continuationTxIds,
        )
    }
}
