/*
 * Acknowledges inbound messages by sending a received-state receipt hint over presence push, for
 * messages that are stored locally or, in a private path, announced by a trusted peer's push.
 * acknowledgePushTarget checks the persisted sent-receipt record and hands stored messages to
 * acknowledgeTarget. acknowledgeTarget and the unresolved-push path follow the same order: route
 * check, persisted check, in-memory reservation, send, markSent on success, and release in a
 * finally block. Because this is an object, the reservation set and its mutex are shared by every
 * caller in the process.
 */
package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.db.SentReadReceiptTransport
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.push.AlneMexPresencePushManager
import com.alnemex.android.push.AlneMexPushPeerTrust
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale

/**
 * Sends the `received` receipt for an inbound message as soon as it is known,
 * without the conversation being open.
 *
 * Delivery is push-only via a presence receipt hint: there is no relay
 * publish fallback. Concurrent attempts for the same target are deduplicated
 * by an in-memory reservation plus the persisted sent-receipt record.
 */
object InboundReceivedReceiptAcknowledger {
    /**
     * Log tag used only for the logcat line written after a successful send.
     */
    private const val tag = "AlneMexReceivedAck"
    /**
     * Guards every read and write of receiptReservations, so the test-and-add in reserveReceipt is
     * atomic across coroutines.
     */
    private val receiptReservationMutex = Mutex()
    /**
     * Holds "target:state" keys for sends now in flight. It lives only in memory, so across
     * process restarts only the persisted sent-receipt record prevents repeats.
     */
    private val receiptReservations = mutableSetOf<String>()

    /**
     * Acknowledges the tx id carried by a push. If the message is already
     * stored locally, the full [acknowledgeTarget] path runs; otherwise the
     * acknowledgement is deferred (logged) and `false` is returned.
     * Returns `true` when a received receipt was already sent or is sent now.
     */
    suspend fun acknowledgePushTarget(
        context: Context,
        targetTxId: String,
        peerAddress: String? = null,
        pushType: String? = null
    ): Boolean {
        // An id that fails normalization ends the call with false before any database work.
        val target = AlneMexReadReceiptPayload.normalizedTargetTxId(targetTxId) ?: return false
        val appContext = context.applicationContext
        val database = AlneMexDatabaseProvider.get(appContext)
        val sentRepository = SentReadReceiptRepository(SyncStateRepository(database))
        // The dedupe check is a cheap local DB read, so it runs first.
        if (sentRepository.hasSent(target, AlneMexReadReceiptState.Received.wireValue, SentReadReceiptTransport.DirectPush)) {
            return true
        }
        val wallet = WalletRepository(appContext)
        // Only a locally stored message can be acknowledged from here.
        database.messageDao().getByTxId(target)?.let {
            return acknowledgeTarget(database, wallet, appContext, target)
        }
        // The peer address is cut to 32 characters in the log details, and a missing push type or
        // peer is logged as an empty value.
        DiagnosticLogRepository(database).log(
            level = "INFO",
            category = "receipt_latency",
            event = "received_ack_deferred_until_local_message",
            txId = target,
            details = "pushType=${pushType.orEmpty()}; peer=${peerAddress.orEmpty().take(32)}"
        )
        return false
    }

    /**
     * Returns true when a receipt for the planned target was already recorded, is in flight in
     * another call, or is sent now. It returns false when the id is invalid, the message or
     * conversation is missing, the planner gives no target, the peer uses the Kasia-compatible
     * route, or the hint was not delivered.
     */
    suspend fun acknowledgeTarget(
        database: AlneMexDatabase,
        walletRepository: WalletRepository,
        appContext: Context,
        targetTxId: String
    ): Boolean {
        val target = AlneMexReadReceiptPayload.normalizedTargetTxId(targetTxId) ?: return false
        val message = database.messageDao().getByTxId(target) ?: return false
        val parsed = AlneMexChatPayload.parse(message.payload)
        // Is true only when the payload needs an attachment load before received and the file
        // already exists locally. A payload that needs no attachment yields false here as well.
        val attachmentAvailable = AlneMexReadReceiptPayload.requiresAttachmentLoadBeforeReceived(parsed) &&
            AlneMexRelayMediaClient().existingLocalAttachmentFile(appContext, parsed) != null
        // The planner decides which tx id, if any, gets the receipt, and every later check,
        // reservation and record uses that id rather than the push id.
        val eligibleTarget = InboundReceivedReceiptPlanner.targetFor(
            message = message,
            attachmentReadyForDisplay = attachmentAvailable
        ) ?: return false
        val conversation = database.conversationDao().get(message.conversationId) ?: return false
        // Contacts on a Kasia-compatible route get no push-only received receipt here.
        if (durableContactUsesKasiaCompatibleRoute(database, appContext, conversation.peerAddress)) return false
        val sentRepository = SentReadReceiptRepository(SyncStateRepository(database))
        // This repeats the persisted check because the planned target can differ from the id that
        // acknowledgePushTarget already checked.
        if (sentRepository.hasSent(eligibleTarget, AlneMexReadReceiptState.Received.wireValue, SentReadReceiptTransport.DirectPush)) {
            return true
        }
        // When another call already holds the reservation, this call returns true without waiting
        // for that attempt to finish.
        if (!reserveReceipt(eligibleTarget, AlneMexReadReceiptState.Received.wireValue)) {
            DiagnosticLogRepository(database).log(
                level = "INFO",
                category = "receipt_latency",
                event = "received_ack_duplicate_suppressed",
                conversationId = conversation.id,
                txId = eligibleTarget,
                details = "state=${AlneMexReadReceiptState.Received.wireValue}; trigger=push_received"
            )
            return true
        }
        // The finally block releases the reservation on success, failure or exception, so a failed
        // hint can be retried later.
        try {
            // Push-only: deliver the received signal as a presence receipt hint
            // or do nothing. There is no relay fallback.
            val sent = AlneMexPresencePushManager.sendReceiptHint(
                appContext,
                conversation.peerAddress,
                eligibleTarget,
                AlneMexReadReceiptState.Received
            )
            return if (sent) {
                // The sent record is written before the finally release, so there is no moment
                // when neither the reservation nor the record blocks a second send.
                sentRepository.markSent(eligibleTarget, AlneMexReadReceiptState.Received.wireValue, SentReadReceiptTransport.DirectPush)
                DiagnosticLogRepository(database).log(
                    level = "INFO",
                    category = "receipt_latency",
                    event = "received_ack_push_only_sent",
                    conversationId = conversation.id,
                    txId = eligibleTarget,
                    details = "state=${AlneMexReadReceiptState.Received.wireValue}; trigger=push_received; peer=${conversation.peerAddress.take(32)}"
                )
                // Only the first 12 characters of the target are written to logcat.
                android.util.Log.i(tag, "Sent push-only received receipt for ${eligibleTarget.take(12)}")
                true
            } else {
                // Hint not delivered; the receipt stays pending.
                DiagnosticLogRepository(database).log(
                    level = "WARN",
                    category = "receipt_latency",
                    event = "received_ack_push_only_pending",
                    conversationId = conversation.id,
                    txId = eligibleTarget,
                    details = "state=${AlneMexReadReceiptState.Received.wireValue}; trigger=push_received; peer=${conversation.peerAddress.take(32)}"
                )
                false
            }
        } finally {
            releaseReceipt(eligibleTarget, AlneMexReadReceiptState.Received.wireValue)
        }
    }

    /**
     * Acknowledges a contextual/audio push from a trusted peer whose message
     * is not stored locally, using the conversation derived from the peer
     * address.
     */
    private suspend fun acknowledgeUnresolvedPushTarget(
        database: AlneMexDatabase,
        wallet: WalletRepository,
        appContext: Context,
        targetTxId: String,
        peerAddress: String?,
        pushType: String?
    ): Boolean {
        // Only "contextual" and "audio" qualify, matched after trimming and lowercasing, so "
        // Audio " passes and null does not.
        if (!isPushDeliveryReceiptEligible(pushType)) return false
        val peer = peerAddress?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        if (!AlneMexPushPeerTrust.isTrustedPeer(database, peer)) return false

        // The conversation id is derived from the peer address alone, the same way for any casing
        // or surrounding spaces.
        val conversationId = conversationIdForAddress(peer)
        val conversationRepository = ConversationRepository(database)
        // A conversation the user deleted locally is not acknowledged.
        if (conversationRepository.isLocallyDeleted(conversationId, peer)) return false
        // When no conversation row exists, an in-memory entity is used for its id and peer
        // address. This method never stores it.
        val conversation = database.conversationDao().get(conversationId)
            ?: ConversationEntity(
                id = conversationId,
                peerAddress = peer,
                alias = null,
                createdAtMillis = System.currentTimeMillis(),
                lastMessageAtMillis = null
            )

        // Contacts on a Kasia-compatible route get no push-only received receipt here.
        if (durableContactUsesKasiaCompatibleRoute(database, appContext, conversation.peerAddress)) return false

        val sentRepository = SentReadReceiptRepository(SyncStateRepository(database))
        if (sentRepository.hasSent(
                targetTxId = targetTxId,
                state = AlneMexReadReceiptState.Received.wireValue,
                transport = SentReadReceiptTransport.DirectPush
            )
        ) {
            return true
        }

        // As in acknowledgeTarget, an in-flight attempt for the same key counts as success.
        if (!reserveReceipt(targetTxId, AlneMexReadReceiptState.Received.wireValue)) {
            DiagnosticLogRepository(database).log(
                level = "INFO",
                category = "receipt_latency",
                event = "received_ack_duplicate_suppressed",
                conversationId = conversation.id,
                txId = targetTxId,
                details = "state=${AlneMexReadReceiptState.Received.wireValue}; trigger=unresolved_push_received"
            )
            return true
        }

        try {
            val sent = AlneMexPresencePushManager.sendReceiptHint(
                appContext,
                conversation.peerAddress,
                targetTxId,
                AlneMexReadReceiptState.Received
            )
            return if (sent) {
                sentRepository.markSent(
                    targetTxId = targetTxId,
                    state = AlneMexReadReceiptState.Received.wireValue,
                    transport = SentReadReceiptTransport.DirectPush
                )
                DiagnosticLogRepository(database).log(
                    level = "INFO",
                    category = "receipt_latency",
                    event = "received_ack_unresolved_push_only_sent",
                    conversationId = conversation.id,
                    txId = targetTxId,
                    details = "state=${AlneMexReadReceiptState.Received.wireValue}; trigger=unresolved_push_received; peer=${conversation.peerAddress.take(32)}"
                )
                android.util.Log.i(tag, "Sent unresolved-push push-only received receipt for ${targetTxId.take(12)}")
                true
            } else {
                // Unlike acknowledgeTarget, a failed hint here returns false without writing a
                // diagnostic entry.
                false
            }
        } finally {
            releaseReceipt(targetTxId, AlneMexReadReceiptState.Received.wireValue)
        }
    }

    private fun isPushDeliveryReceiptEligible(pushType: String?): Boolean {
        val type = pushType?.trim()?.lowercase(Locale.US)
        return type == "contextual" || type == "audio"
    }

    /**
     * For example, " Peer " becomes "peer", is hashed with SHA-256, and the first 24 hex
     * characters are kept, giving "peer_" plus 24 characters, 29 in total.
     */
    private fun conversationIdForAddress(address: String): String {
        val normalized = address.trim().lowercase(Locale.US)
        return "peer_${Hashing.sha256Hex(normalized).take(24)}"
    }

    /**
     * Returns true only for the first caller to add the key. A key that cannot be built returns
     * false, which callers handle like an existing reservation.
     */
    private suspend fun reserveReceipt(txIdHex: String, readState: String): Boolean {
        val key = receiptReservationKey(txIdHex, readState) ?: return false
        receiptReservationMutex.withLock {
            // Set.add returns false when the key is already present, so the check and the insert
            // happen as one step under the lock.
            return receiptReservations.add(key)
        }
    }

    /**
     * Removing a key that is absent does nothing, and an invalid id or state returns early without
     * taking the lock.
     */
    private suspend fun releaseReceipt(txIdHex: String, readState: String) {
        val key = receiptReservationKey(txIdHex, readState) ?: return
        receiptReservationMutex.withLock {
            receiptReservations.remove(key)
        }
    }

    /**
     * The state is trimmed and lowercased, so " RECEIVED " and "received" map to the same key. A
     * blank state or an invalid tx id gives null.
     */
    private fun receiptReservationKey(txIdHex: String, readState: String): String? {
        val target = AlneMexReadReceiptPayload.normalizedTargetTxId(txIdHex) ?: return null
        val state = readState.trim().lowercase(Locale.US).takeIf { it.isNotEmpty() } ?: return null
        return "$target:$state"
    }

}
