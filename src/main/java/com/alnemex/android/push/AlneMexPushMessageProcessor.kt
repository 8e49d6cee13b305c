/*
 * Handles a single incoming push payload from start to finish. First it skips payloads the
 * processing policy declines. Then it claims the payload through the deduper so repeats are
 * suppressed, and routes it by type to presence, contact-request or chat ingestion. Side effects
 * collected in an AlneMexPushPostCommitEffectCollector during processing run only after
 * runPostCommitEffectsAfterExactClaimCompletion sees the claim committed; otherwise they are
 * discarded. The modern-control helpers check presence envelopes: the addresses must be canonical,
 * the sender must not be the local wallet, and the timestamp must fall within a bounded future
 * window.
 */
package com.alnemex.android.push

import android.content.Context
import android.util.Log
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Five minutes in milliseconds: a modern-control timestamp may be at most this far ahead of
 * nowMillis.
 */
private const val modernControlFutureToleranceMillis = 300_000L

/**
 * Returns true only when completeClaim reports success, and only in that case runs the collected
 * effects in order. A false result or an exception discards them, so no collected effect runs for
 * a claim that did not commit.
 */
internal suspend fun runPostCommitEffectsAfterExactClaimCompletion(
    completeClaim: () -> Boolean,
    effects: AlneMexPushPostCommitEffectCollector,
    shouldContinue: () -> Boolean = { true },
    onEffectFailure: (Int, Throwable) -> Unit = { _, _ -> }
): Boolean {
    val committed = try {
        completeClaim()
    } catch (throwable: Throwable) {
        // Consume the already-collected effects so they cannot escape without
        // deciding their fate, but rethrow the original exception.
        effects.discard()
        throw throwable
    }
    // A claim that was not committed still consumes the effects, so the caller gets false with
    // nothing left pending.
    if (!committed) {
        effects.discard()
        return false
    }
    effects.runAll(shouldContinue, onEffectFailure)
    return true
}

/**
 * Returns null unless four things hold: the wire type maps to expectedKind, nowMillis is
 * non-negative, the addresses pass the checks below, and the timestamp passes the checks below.
 * The returned envelope carries the canonical sender, the local address, the parsed timestamp and
 * nowMillis.
 */
internal fun validateModernControlEnvelope(
    localWalletAddress: String?,
    payload: AlneMexPushPayload,
    expectedKind: AlneMexPresenceKind,
    nowMillis: Long
): AlneMexValidatedModernControlEnvelope? {
    if (AlneMexPresenceKind.fromWireType(payload.type) != expectedKind || nowMillis < 0L) return null
    val local = localWalletAddress.canonicalModernControlAddressOrNull() ?: return null
    val sender = payload.sender.canonicalModernControlAddressOrNull() ?: return null
    val recipient = payload.toWallet.canonicalModernControlAddressOrNull() ?: return null

    // Only exact, trimmed, lowercase Kaspa addresses are accepted as
    // modern-control identities; the message must come from someone else
    // and be addressed to the local wallet.
    if (sender == local || recipient != local) return null

    val timestampText = payload.timestamp?.takeIf { text ->
        text.isNotEmpty() && text.all(Char::isDigit)
    } ?: return null

    // Accept only positive digit-only timestamps that fit in a Long and are
    // not further in the future than the allowed tolerance.
    val timestamp = timestampText.toLongOrNull()?.takeIf { it > 0L } ?: return null
    // With nowMillis 1_000_000 the limit is 1_300_000, so a timestamp of 1_300_000 passes and
    // 1_300_001 is rejected. Near Long.MAX_VALUE, addExact throws on overflow, and runCatching
    // turns that into null, which rejects the envelope. A text of "00" parses to 0 and is rejected
    // by the positive check above.
    val futureLimit = runCatching {
        Math.addExact(nowMillis, modernControlFutureToleranceMillis)
    }.getOrNull() ?: return null
    if (timestamp > futureLimit) return null
    return AlneMexValidatedModernControlEnvelope(sender, local, timestamp, nowMillis)
}

/**
 * The string passes only if it has no surrounding whitespace, equals its Locale.US lowercase form
 * and makes KaspaAddress.decode return non-null. It is returned unchanged rather than normalized,
 * so padded or mixed-case input yields null instead of a cleaned copy.
 */
internal fun String?.canonicalModernControlAddressOrNull(): String? {
    if (this == null || this != this.trim()) return null
    if (this != this.lowercase(Locale.US)) return null
    return this.takeIf { KaspaAddress.decode(it) != null }
}

/**
 * Handles one push payload locally: claims it against duplicates, stores what it carries, and
 * reports whether the receiver still needs a notification, a sync or a background retry.
 */
object AlneMexPushMessageProcessor {
    private const val TAG = "AlneMexPushProcessor"
    /**
     * Three attempts with a one-second pause between them: at most two delays, about two seconds
     * of waiting, before giving up.
     */
    private const val displayReadyAttempts = 3
    private const val displayReadyRetryDelayMillis = 1_000L
    /**
     * Types routed to ContactRequestPushHintIngestor in processClaimed.
     */
    private val contactRequestTypes = setOf("contact_request", "handshake")
    /**
     * Types handed to the local ingestor. Any other non-presence type is published as synced and
     * reported as not processed locally.
     */
    private val chatLikeTypes = setOf(
        "contextual", "contextual_control", "payment", "audio", "voice", "image", "photo", "video", "file", "pdf", "media",
    )

    /**
     * A payload the policy declines, or one the deduper already holds, returns at once as
     * resolved. For an acquired claim, every path below completes it, using the resolved flag from
     * processing. If that completion does not commit, the result comes back with
     * receiverFollowUpSuppressed set.
     */
    suspend fun process(
        context: Context,
        payload: AlneMexPushPayload,
        source: String = "fcm-service",
        transportPath: String = source,
        dataKeys: Set<String> = emptySet(),
        messageId: String? = null,
    ): AlneMexPushMessageProcessingResult {
        val appContext = context.applicationContext
        recordPushInbound(payload)
        // Any failure while loading the wallet leaves localAddress null, and that null is what the
        // policy and the deduper receive.
        val localAddress = runCatching { WalletRepository(appContext).loadWallet()?.address }.getOrNull()
        if (!AlneMexPushProcessingPolicy.shouldProcessLocally(localAddress, payload)) {
            return AlneMexPushMessageProcessingResult(processedLocally = false, changedCount = 0, resolved = true)
        }
        val claim = when (val begin = AlneMexPushProcessingDeduper.begin(appContext, payload, localAddress, messageId)) {
            is AlneMexPushIngressBeginResult.Duplicate -> {
                Log.i(TAG, "Duplicate push type=${payload.type} reason=${begin.reason} path=$transportPath")
                return AlneMexPushMessageProcessingResult(
                    processedLocally = false,
                    changedCount = 0,
                    resolved = true,
                    duplicateSuppressed = true,
                )
            }
            is AlneMexPushIngressBeginResult.Acquired -> begin.claim
        }
        publishReceivedEvent(payload)
        val effects = AlneMexPushPostCommitEffectCollector()
        val result = try {
            processClaimed(appContext, payload, localAddress, source, effects)
        } catch (cancelled: CancellationException) {
            effects.discard()
            AlneMexPushProcessingDeduper.complete(appContext, claim, resolved = false)
            throw cancelled
        } catch (failure: Throwable) {
            Log.w(TAG, "Push processing failed type=${payload.type} keys=${dataKeys.sorted()}", failure)
            publishFailedEvent(payload)
            // An ordinary failure becomes an unresolved result that still reaches claim completion
            // below. Effects collected before the failure then run only if that completion
            // commits.
            AlneMexPushMessageProcessingResult(processedLocally = false, changedCount = 0, resolved = false)
        }
        val committed = runPostCommitEffectsAfterExactClaimCompletion(
            completeClaim = { AlneMexPushProcessingDeduper.complete(appContext, claim, result.resolved) },
            effects = effects,
            onEffectFailure = { index, failure -> Log.w(TAG, "Post-commit effect $index failed", failure) },
        )
        return if (committed) result else result.copy(receiverFollowUpSuppressed = true)
    }

    /**
     * True once the message the payload names can be shown, attachments included; retried a few
     * times because the row and its download may land shortly after the push.
     */
    suspend fun waitForReceivedDisplayReady(context: Context, payload: AlneMexPushPayload): Boolean {
        repeat(displayReadyAttempts) { attempt ->
            if (AlneMexPushAttachmentPrefetcher.ensureDisplayReadyForReceived(context, payload)) return true
            // There is no pause after the last attempt, so a final failure returns without a
            // trailing wait.
            if (attempt < displayReadyAttempts - 1) delay(displayReadyRetryDelayMillis)
        }
        return false
    }

    /** A peer's modern probe is marked and answered with an ack; an ack for our recent probe is recorded. */
    private suspend fun ingestModernControl(
        appContext: Context,
        localAddress: String?,
        payload: AlneMexPushPayload,
        effects: AlneMexPushPostCommitEffectCollector,
    ) {
        val kind = AlneMexPresenceKind.fromWireType(payload.type)
        if (kind != AlneMexPresenceKind.ModernProbe && kind != AlneMexPresenceKind.ModernAck) return
        val preferences = ContactChatPreferencesStore(appContext)
        // A valid probe marks the sender as a modern signal at the probe's own timestamp. The ack
        // is handed to deferOrRunPresenceAck together with the effect collector.
        AlneMexModernProbeInboundValidator.validate(localAddress, payload)?.let { probe ->
            preferences.markModernAlneMexSignal(probe.senderAddress, observedAtMillis = probe.probedAtMillis)
            deferOrRunPresenceAck(effects, appContext, probe.senderAddress)
        }
        // The ack check runs even after a probe was handled. A payload without a sender stops
        // here.
        val sender = payload.sender ?: return
        // The stored send time of the last probe to this sender goes to the ack validator, and is
        // saved with the ack.
        val probeSentAt = preferences.load(sender).lastModernProbeSentAtMillis
        AlneMexModernAckInboundValidator.validate(localAddress, payload, probeSentAt)?.let { ack ->
            val contact = ContactRepository(AlneMexDatabaseProvider.get(appContext)).getContact(ack.senderAddress) ?: return
            preferences.markModernProbeAck(
                address = ack.senderAddress,
                ackAtMillis = ack.acknowledgedAtMillis,
                observedNowMillis = ack.observedNowMillis,
                probeSentAtMillis = probeSentAt,
                contactIncarnationCreatedAtMillis = contact.createdAtMillis,
            )
        }
    }

    private suspend fun processClaimed(
        appContext: Context,
        payload: AlneMexPushPayload,
        localAddress: String?,
        source: String,
        effects: AlneMexPushPostCommitEffectCollector,
    ): AlneMexPushMessageProcessingResult {
        // Presence payloads always report processed, resolved and zero changes, whatever the two
        // validators decide.
        if (payload.isPresence()) {
            ingestModernControl(appContext, localAddress, payload, effects)
            AlneMexPresenceEvents.ingest(localAddress, payload)
            return AlneMexPushMessageProcessingResult(processedLocally = true, changedCount = 0, resolved = true)
        }
        if (payload.type in contactRequestTypes) {
            val hints = ContactRequestPushHintIngestor.ingest(appContext, payload)
            // Passed so that presentContactRequestNotification can set it. Its value after the
            // call feeds both visibleUserContent and contactRequestNotificationHandled.
            val handled = Ref.BooleanRef()
            presentContactRequestNotification(appContext, payload, hints, handled)
            publishSyncedEvent(payload)
            return AlneMexPushMessageProcessingResult(
                processedLocally = true,
                changedCount = hints.changedCount,
                resolved = true,
                visibleUserContent = handled.element,
                contactRequestNotificationHandled = handled.element,
            )
        }
        if (payload.type !in chatLikeTypes) {
            publishSyncedEvent(payload)
            return AlneMexPushMessageProcessingResult(processedLocally = false, changedCount = 0, resolved = true)
        }
        val ingest = AlneMexPushLocalIngestor.ingest(appContext, payload, effects)
        // A push that only names its transaction is fetched from the indexer, retried while it lands.
        val target = if (ingest.resolvedDirectly || ingest.visibleMessageAvailable) null else
            AlneMexPushContextualSyncer.syncExpectedTargetWithRetry(
                appContext, payload, postCommitEffects = effects,
                delaysMillis = AlneMexPushTargetResolutionPolicy.delaysFor(source, payload, ingest),
            )
        // An inserted visible message or placeholder counts as exactly 1 even if a fetch also ran
        // and reported more. With no insert, the fetch's count is used, or 0 when no fetch ran.
        val changedCount = if (ingest.visibleMessageInserted || ingest.placeholderInserted) 1 else target?.changed ?: 0
        val resolved = ingest.resolvedDirectly || ingest.visibleMessageAvailable || target?.resolved == true
        // Deferred, so the received ack is enqueued only after the claim commits.
        if (ingest.visibleMessageAvailable) {
            effects.defer { enqueueReceivedAckBody(appContext, payload, source) }
        }
        // The row that the fetch stored for the named transaction is notified once the claim is committed.
        if (target?.resolved == true) AlneMexDatabaseProvider.get(appContext).messageDao().getByTxId(payload.txId.orEmpty().trim().lowercase(Locale.ROOT))
            ?.let { row -> effects.defer { AlneMexNotificationHelper.presentForCurrentSession(appContext, row.id) } }
        effects.defer { publishSyncedEventWithCount(payload, changedCount, ingest) }
        return AlneMexPushMessageProcessingResult(
            processedLocally = true,
            changedCount = changedCount,
            resolved = resolved,
            visibleUserContent = ingest.visibleMessageAvailable,
            routeRefreshPeerAddress = ingest.localPeerAddress.takeIf { !resolved },
        )
    }
}
