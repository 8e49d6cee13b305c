/*
 * After a push, pulls the sender's contextual messages into the local database and, when the push
 * carries a transaction id, keeps polling until that transaction is stored. The transaction counts
 * as stored when it is a real message or has a receipt. syncExpectedTargetWithRetry and
 * syncWithRetry each walk a delay schedule, calling sync once per entry and checking
 * isTargetResolved after each pass; only the former writes diagnostic log rows. sync filters out
 * unsupported types, a missing sender or wallet, and self-authored pushes before driving a
 * ContextualChatSyncer. Inserted-row counts are summed across attempts and returned to the caller.
 */
package com.alnemex.android.push

import android.content.Context
import android.util.Log
import com.alnemex.android.chat.ContextualChatSyncer
import com.alnemex.android.chat.IndexerChatClient
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

object AlneMexPushContextualSyncer {
    private const val tag = "AlneMexPushContextSync"
    private const val transportCategory = "transport"

    /**
     * Push types outside this set make every public entry point return at once with zero changes
     * and no database or network work.
     */
    private val syncableTypes = setOf(
        "contextual",
        "contextual_control",
        "payment",
        "audio",
        "voice",
        "image",
        "photo",
        "video",
        "file",
        "pdf",
        "media",
        "contact_request",
        "handshake",
    )

    /**
     * Each entry is the sleep before one attempt, so six attempts are made. The first waits 1s,
     * and an unresolved target gives up after 24.5s of sleeping in total
     * (1000+1500+2500+4000+6500+9000 ms).
     */
    internal val expectedTargetDelaysMillis = listOf(1_000L, 1_500L, 2_500L, 4_000L, 6_500L, 9_000L)

    suspend fun syncExpectedTargetWithRetry(
        context: Context,
        payload: AlneMexPushPayload,
        client: IndexerChatClient = IndexerChatClient(),
        postCommitEffects: AlneMexPushPostCommitEffectSink? = null,
        delaysMillis: List<Long> = expectedTargetDelaysMillis,
    ): AlneMexPushTargetSyncResult {
        // Unsupported types report resolved=false with zero attempts, unlike the already-present
        // case below, which reports resolved=true with zero attempts.
        if (payload.type !in syncableTypes) return AlneMexPushTargetSyncResult(0, false, 0)
        // Trimmed and lowercased with Locale.ROOT so the same key form is used for every database
        // lookup regardless of device locale.
        val expectedTxId = payload.txId?.trim()?.lowercase(Locale.ROOT)
        val startedAt = System.currentTimeMillis()
        val appContext = context.applicationContext
        val logRepo = DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext))
        if (expectedTxId != null) {
            logRepo.log(
                level = "INFO",
                category = transportCategory,
                event = "push_target_expected",
                txId = expectedTxId,
                details = "type=${payload.type}; sender=${payload.sender?.take(32).orEmpty()}",
            )
            // Checked before any sleep or sync, so a target already stored by an earlier pass
            // returns immediately with attempts=0.
            if (isTargetResolved(context, expectedTxId)) {
                logRepo.log(
                    level = "INFO",
                    category = transportCategory,
                    event = "push_target_resolved",
                    txId = expectedTxId,
                    details = "type=${payload.type}; attempts=0; latencyMillis=${System.currentTimeMillis() - startedAt}; changed=0",
                )
                return AlneMexPushTargetSyncResult(
                    changed = 0,
                    resolved = true,
                    attempts = 0,
                )
            }
        }

        var changed = 0
        var attempts = 0
        for (delayMillis in delaysMillis) {
            // Non-positive delays skip the sleep; delay is cancellable, so cancelling the calling
            // coroutine ends the loop here.
            if (delayMillis > 0L) delay(delayMillis)
            attempts += 1
            // Inserts from passes that did not resolve the target still add to the total; e.g.
            // passes inserting 2, 0 and 1 report changed=3.
            changed += sync(context, payload, client, postCommitEffects)
            // Without an expected tx id a single sync pass counts as resolved.
            if (expectedTxId == null || isTargetResolved(context, expectedTxId)) {
                if (expectedTxId != null) {
                    logRepo.log(
                        level = "INFO",
                        category = transportCategory,
                        event = "push_target_resolved",
                        txId = expectedTxId,
                        details = "type=${payload.type}; attempts=$attempts; latencyMillis=${System.currentTimeMillis() - startedAt}; changed=$changed",
                    )
                }
                return AlneMexPushTargetSyncResult(
                    changed = changed,
                    resolved = true,
                    attempts = attempts,
                )
            }
            // Goes to logcat only; the diagnostic repository gets a single WARN row after the
            // loop, not one row per failed attempt.
            Log.i(tag, "Contextual push target not resolved after attempt $attempts/${delaysMillis.size}: $expectedTxId")
        }
        // Reached after every delay has been used; with an empty schedule, attempts stays 0 and
        // the result is unresolved.
        if (expectedTxId != null) {
            logRepo.log(
                level = "WARN",
                category = transportCategory,
                event = "push_target_unresolved",
                txId = expectedTxId,
                details = "type=${payload.type}; attempts=$attempts; latencyMillis=${System.currentTimeMillis() - startedAt}; changed=$changed",
            )
        }
        return AlneMexPushTargetSyncResult(
            changed = changed,
            resolved = false,
            attempts = attempts,
        )
    }

    /**
     * Same polling without diagnostic rows or a post-commit sink, returning only the summed insert
     * count. Its default schedule starts with an immediate attempt and sleeps 8.5s in the worst
     * case.
     */
    suspend fun syncWithRetry(
        context: Context,
        payload: AlneMexPushPayload,
        client: IndexerChatClient = IndexerChatClient(),
        delaysMillis: List<Long> = listOf(0L, 1_000L, 2_500L, 5_000L),
    ): Int {
        if (payload.type !in syncableTypes) return 0
        val expectedTxId = payload.txId?.trim()?.lowercase(Locale.ROOT)
        var changed = 0
        var attempts = 0
        for (delayMillis in delaysMillis) {
            if (delayMillis > 0L) delay(delayMillis)
            attempts += 1
            changed += sync(context, payload, client)
            if (expectedTxId == null || isTargetResolved(context, expectedTxId)) return changed
            Log.i(tag, "Contextual push target not resolved after attempt $attempts/${delaysMillis.size}: $expectedTxId")
        }
        return changed
    }
    suspend fun sync(
        context: Context,
        payload: AlneMexPushPayload,
        client: IndexerChatClient = IndexerChatClient(),
        postCommitEffects: AlneMexPushPostCommitEffectSink? = null,
    ): Int {
        if (payload.type !in syncableTypes) return 0
        // A missing or blank sender stops the sync, because every syncer call below is keyed by
        // this peer.
        val sender = payload.sender?.trim()?.takeIf { it.isNotEmpty() } ?: return 0
        val appContext = context.applicationContext
        val walletRepository = WalletRepository(appContext)
        val wallet = walletRepository.loadStoredWallet() ?: return 0
        // Pushes for the wallet's own messages are ignored, so they never trigger a fetch.
        if (AlneMexPushProcessingPolicy.isSelfAuthored(wallet.address, sender)) return 0
        // Any failure in the syncer is logged and counted as zero inserts, so retry loops move on
        // to their next attempt. CancellationException is rethrown so that coroutine cancellation
        // is not swallowed.
        return runCatching {
            val syncer = ContextualChatSyncer(
                database = AlneMexDatabaseProvider.get(appContext),
                walletRepository = walletRepository,
                appContext = appContext,
                indexerClient = client,
                postCommitEffectSink = postCommitEffects,
            )
            val expectedTxId = payload.txId
            // Contact requests sync the inbox first and add a full peer sync only when an expected
            // id is still unresolved; e.g. inbox inserted=1 plus peer inserted=2 gives 3. Unlike
            // the branch below, no tx id means the inbox pass alone is used.
            var result = if (payload.type == "contact_request") {
                val inbox = syncer.syncContactRequestInbox(wallet, sender, expectedTxId)
                val expected = expectedTxId?.trim()?.lowercase(Locale.ROOT)
                if (expected == null || isTargetResolved(appContext, expected)) inbox else {
                    val peer = syncer.syncPeer(wallet, sender, expectedTxId)
                    inbox.copy(
                        fetched = inbox.fetched + peer.fetched,
                        inserted = inbox.inserted + peer.inserted,
                        observedAliases = inbox.observedAliases + peer.observedAliases,
                    )
                }
            } else {
                val exact = syncer.syncPeerExactTarget(wallet, sender, expectedTxId)
                val expected = expectedTxId?.trim()?.lowercase(Locale.ROOT)
                // Without a tx id this condition is false, so the full peer sync always follows
                // the exact-target pass.
                if (expected != null && isTargetResolved(appContext, expected)) exact else {
                    val peer = syncer.syncPeer(wallet, sender, expectedTxId)
                    exact.copy(
                        fetched = exact.fetched + peer.fetched,
                        inserted = exact.inserted + peer.inserted,
                        observedAliases = exact.observedAliases + peer.observedAliases,
                    )
                }
            }
            result
        }.fold(
            onSuccess = { it.inserted },
            onFailure = { error ->
                if (error is CancellationException) throw error
                Log.w(tag, "Failed to sync contextual message after push", error)
                0
            },
        )
    }

    // A stored message only counts when it is not a push placeholder; otherwise a receipt for the tx resolves it.
    private suspend fun isTargetResolved(context: Context, txId: String): Boolean {
        // Lookups use txId as given, so callers pass it already trimmed and lowercased; at most
        // two queries run per check.
        val database = AlneMexDatabaseProvider.get(context.applicationContext)
        val normal = database.messageDao().getByTxId(txId)
        if (normal != null && !normal.payloadType.startsWith("alnemex/push-")) return true
        return database.messageReceiptDao().getBySourceTxId(txId) != null
    }
}
