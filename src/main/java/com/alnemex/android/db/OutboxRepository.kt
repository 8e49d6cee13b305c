/*
 * Keeps the app's outbox of outgoing messages in Room and tracks each contact invite's chain
 * transaction, using the outbox message DAO and the contact invite chain dispatch DAO. Outbox rows
 * move between status strings such as pending_local, broadcasting, submitted and stale_local
 * through bulk DAO updates, and loadRetryablePending runs a fixed series of cleanup and reset
 * steps before it selects a bounded retry batch. Invite dispatch rows use the states reserved,
 * prepared, submitted and accepted. A validated signed transaction is stored on a reserved row,
 * rebuilt from a prepared row, and read back as a receipt only from an accepted row. Multi-step
 * read-then-write operations on a dispatch row run inside Room's withTransaction, so a thrown
 * error rolls back every write made in that block.
 */
package com.alnemex.android.db

import androidx.room.withTransaction

import com.alnemex.android.chat.PendingOutboxRetryPolicy
import com.alnemex.android.chat.PreparedContextualOutboxTransaction
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.wallet.KaspaTransactionIdCalculator

import java.util.Locale

import kotlinx.coroutines.flow.Flow

/**
 * Fetches a DAO from database on every call instead of caching one, so every method works against
 * whatever instance was passed in.
 */
class OutboxRepository(internal val database: AlneMexDatabase) {
    internal fun operationAuthorityDatabase(): AlneMexDatabase = database

    /**
     * Callers trim and lowercase an id before this check, so it only ever sees normalized text.
     */
    private fun isCanonicalChainTransactionId(txId: String): Boolean = txId.isCanonicalChainTransactionId()

    fun observeOutbox(): Flow<List<OutboxMessageEntity>> = database.outboxMessageDao().observeOutbox()

    /**
     * The literal "pending_local" here and in loadPending is the same value as PENDING_STATUS in
     * the companion object.
     */
    fun observePending(): Flow<List<OutboxMessageEntity>> = database.outboxMessageDao().observeByStatus("pending_local")

    suspend fun loadPending(): List<OutboxMessageEntity> = database.outboxMessageDao().getByStatus("pending_local")

    suspend fun getById(id: Long): OutboxMessageEntity? = database.outboxMessageDao().getById(id)

    suspend fun messagesAtConversationTime(
        conversationId: String,
        createdAtMillis: Long
    ): List<OutboxMessageEntity> = database.outboxMessageDao().listAtConversationTime(
        conversationId = conversationId,
        createdAtMillis = createdAtMillis
    )

    /**
     * Runs the reservation helper inside one Room transaction, so its reads and writes commit
     * together or not at all.
     */
    internal suspend fun reserveContactInviteChainPayload(
        inviteId: String,
        requestKey: String,
        conversationId: String,
        peerAddress: String,
        payload: String,
        payloadType: String,
        createdAtMillis: Long,
        requestBinding: ContactInviteChainRequestBinding
    ): ContactInviteChainOutboxReservation = database.withTransaction {
        reserveContactInviteChainPayloadTransaction(
            inviteId = inviteId,
            requestKey = requestKey,
            peerAddress = peerAddress,
            conversationId = conversationId,
            payload = payload,
            payloadType = payloadType,
            createdAtMillis = createdAtMillis,
            requestBinding = requestBinding
        )
    }

    suspend fun contactInviteChainDispatch(inviteId: String): ContactInviteChainDispatchEntity? {
        // A blank or whitespace-only id returns null without querying, and any other id is trimmed
        // before the lookup.
        return inviteId.trim().takeIf { it.isNotEmpty() }
            ?.let { database.contactInviteChainDispatchDao().get(it) }
    }

    /**
     * Returns the exact serialized transaction already bound to the outbox row, if any,
     * after checking that it was prepared for the expected sender.
     */
    suspend fun preparedContactInviteChainTransactionIfBound(
        outboxId: Long,
        expectedSenderAddress: String
    ): PreparedContextualOutboxTransaction? = database.withTransaction {
        // A row in any state other than prepared yields null rather than an error, while a
        // prepared row that cannot be rebuilt throws. The sender check trims only the expected
        // address and ignores case, so a stored "Abc" matches an expected " abc ".
        database.contactInviteChainDispatchDao()
            .getByOutboxId(outboxId)
            ?.takeIf { it.state == "prepared" }
            ?.toPreparedContextualOutboxTransaction()
            ?.also { prepared ->
                if (!prepared.senderAddress.equals(expectedSenderAddress.trim(), ignoreCase = true)) {
                    throw IllegalStateException("contact_invite_chain_prepared_sender_mismatch")
                }
            }
    }

    /**
     * Binds exactly the supplied prepared transaction without changing or resubmitting it.
     * Re-persisting the identical transaction is idempotent; a different transaction is a hard conflict.
     */
    suspend fun persistContactInviteChainPreparedIfBound(
        prepared: PreparedContextualOutboxTransaction,
        updatedAtMillis: Long = System.currentTimeMillis()
    ): Boolean = database.withTransaction {
        val dao = database.contactInviteChainDispatchDao()
        // An outbox row with no bound invite dispatch returns false, so ordinary messages pass
        // through without error.
        val current = dao.getByOutboxId(prepared.outboxMessageId) ?: return@withTransaction false
        // Only reserved or prepared rows may take a prepared transaction, and any other state,
        // such as submitted or accepted, throws and rolls back.
        if (current.state != "reserved" &&
            current.state != "prepared"
        ) {
            throw IllegalStateException("contact_invite_chain_prepared_state_conflict")
        }
        // Validates the supplied transaction and builds the candidate row before anything is
        // written, and this local name shadows the parameter from here on. The builder throws on
        // an outbox id mismatch or on any missing field.
        val prepared = current.withDurablePreparedTransaction(prepared, updatedAtMillis)
        // An already prepared row is only compared, never rewritten, so repeating the call with an
        // identical transaction returns true and a different one throws.
        if (current.state == "prepared") {
            if (!current.hasSameDurablePreparedTransaction(prepared)) {
                throw IllegalStateException("contact_invite_chain_prepared_transaction_conflict")
            }
            return@withTransaction true
        }
        // A reserved row must not yet carry a prepared or submitted id, and one that does counts
        // as a conflict.
        if (current.preparedTxId != null || current.submittedTxId != null) {
            throw IllegalStateException("contact_invite_chain_prepared_transaction_conflict")
        }
        // The update must touch exactly one row, and any other count throws so the transaction
        // rolls back.
        if (dao.update(prepared) != 1) {
            throw IllegalStateException("contact_invite_chain_prepare_conflict")
        }
        true
    }

    suspend fun markContactInviteChainSubmitted(
        inviteId: String,
        outboxId: Long,
        submittedTxId: String,
        updatedAtMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // Normalizes the id first, so " ABC…" and "abc…" are stored the same way, and a
        // non-canonical id returns false without touching the database.
        val txId = submittedTxId.trim().lowercase(Locale.US)
        if (!isCanonicalChainTransactionId(txId)) return false
        val updated = database.contactInviteChainDispatchDao().markSubmitted(
            inviteId = inviteId.trim(),
            outboxId = outboxId,
            submittedTxId = txId,
            updatedAtMillis = updatedAtMillis
        )
        // True only when the DAO reports exactly one changed row, and this call is not wrapped in
        // a transaction.
        return updated == 1
    }
    suspend fun markContactInviteChainSubmittedIfBound(
        outboxId: Long,
        submittedTxId: String,
        updatedAtMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // Returns true when no invite dispatch is bound, so plain outbox messages count as done.
        // Otherwise the invite id is taken from the stored row rather than from the caller.
        val dispatch = database.contactInviteChainDispatchDao().getByOutboxId(outboxId)
            ?: return true
        return markContactInviteChainSubmitted(
            inviteId = dispatch.inviteId,
            outboxId = outboxId,
            submittedTxId = submittedTxId,
            updatedAtMillis = updatedAtMillis
        )
    }

    suspend fun markContactInviteChainAccepted(
        inviteId: String,
        outboxId: Long,
        submittedTxId: String,
        acceptedAtMillis: Long = System.currentTimeMillis()
    ): ContactInviteChainAcceptedReceipt? {
        // Uses the same normalization and canonical check as the submitted path, and a
        // non-canonical id returns null.
        val txId = submittedTxId.trim().lowercase(Locale.US)
        if (!isCanonicalChainTransactionId(txId)) return null
        val updated = database.contactInviteChainDispatchDao().markAccepted(
            inviteId = inviteId.trim(),
            outboxId = outboxId,
            submittedTxId = txId,
            acceptedAtMillis = acceptedAtMillis
        )
        if (updated != 1) return null
        // Reads the receipt back after the update and returns it only if it still names this
        // outbox row and transaction id, and any mismatch gives null.
        return acceptedContactInviteChainReceipt(inviteId)
            ?.takeIf { it.outboxId == outboxId && it.submittedTxId == txId }
    }
    suspend fun markContactInviteChainAcceptedIfBound(
        outboxId: Long,
        submittedTxId: String,
        acceptedAtMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // A missing dispatch counts as success, and otherwise the result is true only when a
        // matching receipt came back.
        val dispatch = database.contactInviteChainDispatchDao().getByOutboxId(outboxId)
            ?: return true
        return markContactInviteChainAccepted(
            inviteId = dispatch.inviteId,
            outboxId = outboxId,
            submittedTxId = submittedTxId,
            acceptedAtMillis = acceptedAtMillis
        ) != null
    }

    suspend fun reconcileAcceptedContactInviteChainReceipt(
        inviteId: String
    ): ContactInviteChainAcceptedReceipt? = database.withTransaction {
        reconcileAcceptedContactInviteChainReceiptTransaction(inviteId)
    }

    suspend fun acceptedContactInviteChainReceipt(inviteId: String): ContactInviteChainAcceptedReceipt? =
        database.withTransaction {
            // Trims the id here because the locked helper does not, and the transaction gives the
            // read one consistent view of the row.
            acceptedContactInviteChainReceiptLocked(inviteId.trim())
        }

    /**
     * Turns a prepared or submitted invite dispatch into an accepted receipt once [verifyAccepted]
     * confirms the normalized transaction id for the sender and the bound outbox row.
     */
    suspend fun reconcileSubmittedContactInviteChainReceipt(
        inviteId: String,
        senderAddress: String,
        verifyAccepted: suspend (String, String, OutboxMessageEntity) -> Boolean
    ): ContactInviteChainAcceptedReceipt? {
        // An already accepted invite returns its stored receipt without calling verifyAccepted
        // again.
        acceptedContactInviteChainReceipt(inviteId)?.let { return it }

        // Blank ids, missing rows and rows in reserved, accepted or any other state return null
        // here.
        val dispatch = contactInviteChainDispatch(inviteId)
            ?.takeIf {
                it.state == "prepared" ||
                    it.state == "submitted"
            }
            ?: return null
        // Only a 64-character lowercase hex transaction id is reconciled.
        val txId = (dispatch.submittedTxId
            ?: dispatch.preparedTxId
            ?: return null)
            .trim()
            .lowercase(Locale.US)
            .takeIf { id -> id.length == 64 && id.all { it in '0'..'9' || it in 'a'..'f' } }
            ?: return null
        // A dispatch whose outbox row has been deleted cannot be reconciled and returns null.
        val outbox = database.outboxMessageDao().getById(dispatch.outboxId) ?: return null
        // The callback gets the normalized id, the caller's sender address as given, and the
        // outbox row, in that order.
        if (!verifyAccepted(txId, senderAddress, outbox)) return null
        // Records acceptance with the current time as the default, and returns null if the DAO
        // does not update exactly one row.
        return markContactInviteChainAccepted(
            inviteId = dispatch.inviteId,
            outboxId = dispatch.outboxId,
            submittedTxId = txId
        )
    }

    /**
     * Checks every field of the supplied transaction in a fixed order and throws a distinct
     * message for each failure, so a partial transaction never reaches the row. It only returns a
     * copy, and writing it is up to the caller.
     */
    private fun ContactInviteChainDispatchEntity.withDurablePreparedTransaction(
        prepared: PreparedContextualOutboxTransaction,
        updatedAtMillis: Long
    ): ContactInviteChainDispatchEntity {
        if (prepared.outboxMessageId != outboxId) {
            throw IllegalStateException("contact_invite_chain_prepared_outbox_mismatch")
        }
        val signed = prepared.signedTransaction
        val model = signed.transactionModelJson.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("contact_invite_chain_prepared_model_missing")
        // The id computed from the model JSON is the one that gets stored, and it must pass the
        // canonical check after trimming and lowercasing.
        val modelTxId = KaspaTransactionIdCalculator.transactionIdHexFromModelJson(model)
            ?.trim()?.lowercase(Locale.US)
            ?.takeIf(::isCanonicalChainTransactionId)
            ?: throw IllegalStateException("contact_invite_chain_prepared_txid_invalid")
        // The transaction's own id is optional, and a null or blank one is ignored rather than
        // rejected.
        val bridgeTxId = signed.transactionIdHex
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf(String::isNotEmpty)
        // Both ids are lowercased before this comparison, so a difference in case alone passes and
        // any other difference throws.
        if (bridgeTxId != null && bridgeTxId != modelTxId) {
            throw IllegalStateException("contact_invite_chain_prepared_txid_mismatch")
        }
        if (signed.transactionHex.isBlank()) {
            throw IllegalStateException("contact_invite_chain_prepared_transaction_missing")
        }
        if (signed.payloadHex.isBlank()) {
            throw IllegalStateException("contact_invite_chain_prepared_payload_missing")
        }
        // Zero or negative UTXO counts are rejected, so a stored prepared row always holds a count
        // of at least 1.
        if (prepared.utxoCount <= 0) {
            throw IllegalStateException("contact_invite_chain_prepared_utxo_count_invalid")
        }
        val senderAddress = prepared.senderAddress.trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("contact_invite_chain_prepared_sender_missing")
        val senderScript = prepared.senderScriptPublicKeyHex.trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("contact_invite_chain_prepared_sender_script_missing")

        // Clears submittedTxId, and updatedAtMillis never goes backwards: a row stamped 5000
        // updated with 4000 keeps 5000. The sompi amounts are stored as decimal strings and parsed
        // back with toULongOrNull when the transaction is rebuilt.
        return copy(
            state = "prepared",
            submittedTxId = null,
            updatedAtMillis = maxOf(this.updatedAtMillis, updatedAtMillis),
            preparedTransactionHex = signed.transactionHex,
            preparedPayloadHex = signed.payloadHex,
            preparedTotalInputSompi = signed.totalInputSompi.toString(),
            preparedFeeSompi = signed.feeSompi.toString(),
            preparedOutputAmountSompi = signed.outputAmountSompi.toString(),
            preparedAllowOrphan = signed.allowOrphan,
            preparedTransactionModelJson = model,
            preparedTxId = modelTxId,
            preparedUtxoCount = prepared.utxoCount,
            preparedSenderAddress = senderAddress,
            preparedSenderScriptPublicKeyHex = senderScript
        )
    }

    /**
     * Rebuilds the transaction from the stored columns, and any null, blank or unparsable column
     * throws with its own message instead of returning a partial object.
     */
    private fun ContactInviteChainDispatchEntity.toPreparedContextualOutboxTransaction():
        PreparedContextualOutboxTransaction {
        if (state != "prepared") {
            throw IllegalStateException("contact_invite_chain_prepared_state_invalid")
        }
        val model = preparedTransactionModelJson?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("contact_invite_chain_prepared_model_missing")
        val txId = preparedTxId
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf(::isCanonicalChainTransactionId)
            ?: throw IllegalStateException("contact_invite_chain_prepared_txid_invalid")
        // Recomputes the id from the stored model JSON, so a stored id that no longer matches the
        // stored model throws.
        if (KaspaTransactionIdCalculator.transactionIdHexFromModelJson(model) != txId) {
            throw IllegalStateException("contact_invite_chain_prepared_txid_mismatch")
        }
        return PreparedContextualOutboxTransaction(
            outboxMessageId = outboxId,
            signedTransaction = NativeSignedContextualMessageTransaction(
                transactionHex = preparedTransactionHex?.takeIf { it.isNotBlank() }
                    ?: throw IllegalStateException("contact_invite_chain_prepared_transaction_missing"),
                payloadHex = preparedPayloadHex?.takeIf { it.isNotBlank() }
                    ?: throw IllegalStateException("contact_invite_chain_prepared_payload_missing"),
                totalInputSompi = preparedTotalInputSompi?.toULongOrNull()
                    ?: throw IllegalStateException("contact_invite_chain_prepared_total_input_invalid"),
                feeSompi = preparedFeeSompi?.toULongOrNull()
                    ?: throw IllegalStateException("contact_invite_chain_prepared_fee_invalid"),
                outputAmountSompi = preparedOutputAmountSompi?.toULongOrNull()
                    ?: throw IllegalStateException("contact_invite_chain_prepared_output_invalid"),
                allowOrphan = preparedAllowOrphan
                    ?: throw IllegalStateException("contact_invite_chain_prepared_allow_orphan_missing"),
                transactionModelJson = model,
                transactionIdHex = txId
            ),
            utxoCount = preparedUtxoCount?.takeIf { it > 0 }
                ?: throw IllegalStateException("contact_invite_chain_prepared_utxo_count_invalid"),
            senderAddress = preparedSenderAddress?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw IllegalStateException("contact_invite_chain_prepared_sender_missing"),
            senderScriptPublicKeyHex = preparedSenderScriptPublicKeyHex
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: throw IllegalStateException("contact_invite_chain_prepared_sender_script_missing"),
            inputReservation = null
        )
    }

    /**
     * Compares only the prepared columns with exact, case-sensitive equality. State, timestamps
     * and submittedTxId are ignored, so an identical retry counts as the same transaction.
     */
    private fun ContactInviteChainDispatchEntity.hasSameDurablePreparedTransaction(
        other: ContactInviteChainDispatchEntity
    ): Boolean {
        return preparedTransactionHex == other.preparedTransactionHex &&
            preparedPayloadHex == other.preparedPayloadHex &&
            preparedTotalInputSompi == other.preparedTotalInputSompi &&
            preparedFeeSompi == other.preparedFeeSompi &&
            preparedOutputAmountSompi == other.preparedOutputAmountSompi &&
            preparedAllowOrphan == other.preparedAllowOrphan &&
            preparedTransactionModelJson == other.preparedTransactionModelJson &&
            preparedTxId == other.preparedTxId &&
            preparedUtxoCount == other.preparedUtxoCount &&
            preparedSenderAddress == other.preparedSenderAddress &&
            preparedSenderScriptPublicKeyHex == other.preparedSenderScriptPublicKeyHex
    }

    /**
     * Converts the dispatch row into a receipt only when it is accepted, has an acceptance time
     * and carries a canonical submitted transaction id.
     */
    internal suspend fun acceptedContactInviteChainReceiptLocked(
        inviteId: String
    ): ContactInviteChainAcceptedReceipt? {
        // Expects a trimmed id from its caller and runs inside that caller's transaction.
        val dispatch = database.contactInviteChainDispatchDao().get(inviteId) ?: return null
        val txId = dispatch.submittedTxId
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf(::isCanonicalChainTransactionId)
            ?: return null
        // A canonical submitted id, an acceptance time and the accepted state must all be present,
        // and any one missing yields null.
        val acceptedAtMillis = dispatch.acceptedAtMillis ?: return null
        if (dispatch.state != "accepted") return null
        return ContactInviteChainAcceptedReceipt(
            inviteId = dispatch.inviteId,
            peerAddress = dispatch.peerAddress,
            requestKey = dispatch.requestKey,
            outboxId = dispatch.outboxId,
            outboxCreatedAtMillis = dispatch.outboxCreatedAtMillis,
            submittedTxId = txId,
            acceptedAtMillis = acceptedAtMillis
        )
    }

    /**
     * Runs its repair steps in a fixed order before querying. Submitted rows with no outbound
     * transaction go back to pending, settled rows are deleted, and silent contextual rows are
     * aged out. Reply broadcasts behind visible sends and old visible broadcasts are reset to
     * pending. Only after that is every remaining pending row checked against the policy's maximum
     * age, which includes rows the earlier steps just reset. None of these steps share a
     * transaction.
     */
    suspend fun loadRetryablePending(
        policy: PendingOutboxRetryPolicy,
        nowMillis: Long = System.currentTimeMillis()
    ): List<OutboxMessageEntity> {
        resetSubmittedWithoutOutboundTx()
        cleanupSettledSubmittedRows(nowMillis = nowMillis)
        // With nowMillis 100_000, silent pending rows are checked against a cutoff of 55_000, and
        // silent broadcasting rows in the next step against 85_000.
        markOldSilentContextualStale(
            olderThanMillis = SILENT_CONTEXTUAL_STALE_AGE_MILLIS,
            nowMillis = nowMillis
        )
        markOldSilentContextualBroadcastStale(
            olderThanMillis = SILENT_CONTEXTUAL_BROADCAST_STALE_AGE_MILLIS,
            nowMillis = nowMillis
        )
        resetModernReplyBroadcastsBehindVisibleSends()
        resetOldModernVisibleContextualBroadcasts(
            olderThanMillis = MODERN_VISIBLE_CONTEXTUAL_BROADCAST_STALE_AGE_MILLIS,
            nowMillis = nowMillis
        )
        markStalePending(
            olderThanMillis = policy.maxPendingAgeMillis,
            nowMillis = nowMillis
        )
        // The retry query gets separate cutoffs for ordinary and interactive rows and a size
        // limit, all taken from the policy.
        return database.outboxMessageDao().getRetryableByStatus(
            status = "pending_local",
            createdAfterMillis = policy.retryableCreatedAfterMillis(nowMillis),
            interactiveCreatedAfterMillis = policy.interactiveCreatedAfterMillis(nowMillis),
            limit = policy.boundedBatchLimit()
        )
    }

    suspend fun markOldSilentContextualStale(
        olderThanMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): Int {
        // A zero or negative age turns the step off and returns 0 without a query.
        if (olderThanMillis <= 0L) return 0
        return database.outboxMessageDao().updateOldRouteScopedSilentContextualStatus(
            oldStatus = PENDING_STATUS,
            newStatus = STALE_STATUS,
            payloadType = CONTEXTUAL_PAYLOAD_TYPE,
            routeScopedSilentPattern = CONTEXTUAL_SUPER_PAYLOAD_PATTERN,
            beforeMillis = nowMillis - olderThanMillis
        )
    }

    /**
     * Does the same as the pending version but for rows stuck in broadcasting, and it uses the
     * shorter 15-second default from loadRetryablePending.
     */
    suspend fun markOldSilentContextualBroadcastStale(
        olderThanMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): Int {
        if (olderThanMillis <= 0L) return 0
        return database.outboxMessageDao().updateOldRouteScopedSilentContextualStatus(
            oldStatus = BROADCASTING_STATUS,
            newStatus = STALE_STATUS,
            payloadType = CONTEXTUAL_PAYLOAD_TYPE,
            routeScopedSilentPattern = CONTEXTUAL_SUPER_PAYLOAD_PATTERN,
            beforeMillis = nowMillis - olderThanMillis
        )
    }

    /**
     * Visible contextual broadcasts go back to pending rather than stale, so they are retried
     * instead of dropped, and with nowMillis 100_000 the cutoff is 80_000.
     */
    suspend fun resetOldModernVisibleContextualBroadcasts(
        olderThanMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): Int {
        if (olderThanMillis <= 0L) return 0
        return database.outboxMessageDao().resetOldVisibleContextualBroadcasts(
            broadcastingStatus = BROADCASTING_STATUS,
            pendingStatus = PENDING_STATUS,
            payloadType = CONTEXTUAL_PAYLOAD_TYPE,
            routeScopedVisiblePattern = CONTEXTUAL_HYBRID_PAYLOAD_PATTERN,
            beforeMillis = nowMillis - olderThanMillis
        )
    }

    /**
     * Takes no age threshold and passes both payload patterns, with pending and broadcasting as
     * the visible statuses; how rows are matched is decided by the DAO query.
     */
    suspend fun resetModernReplyBroadcastsBehindVisibleSends(): Int {
        return database.outboxMessageDao().resetModernReplyBroadcastsBehindVisibleSends(
            broadcastingStatus = BROADCASTING_STATUS,
            pendingStatus = PENDING_STATUS,
            payloadType = CONTEXTUAL_PAYLOAD_TYPE,
            routeScopedReplyPattern = CONTEXTUAL_SUPER_PAYLOAD_PATTERN,
            routeScopedVisiblePattern = CONTEXTUAL_HYBRID_PAYLOAD_PATTERN,
            visibleStatuses = listOf(PENDING_STATUS, BROADCASTING_STATUS)
        )
    }

    /**
     * Unlike the contextual steps, this applies to pending rows of every payload type.
     */
    suspend fun markStalePending(
        olderThanMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): Int {
        if (olderThanMillis <= 0L) return 0
        return database.outboxMessageDao().updateStatusOlderThan(
            oldStatus = PENDING_STATUS,
            newStatus = STALE_STATUS,
            beforeMillis = nowMillis - olderThanMillis
        )
    }

    /**
     * Reverses markStalePending for recent rows: with nowMillis 100_000 and youngerThanMillis
     * 30_000, stale rows created after 70_000 become pending again.
     */
    suspend fun resetRecentStale(
        youngerThanMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): Int {
        if (youngerThanMillis <= 0L) return 0
        return database.outboxMessageDao().updateStatusNewerThan(
            oldStatus = STALE_STATUS,
            newStatus = PENDING_STATUS,
            createdAfterMillis = nowMillis - youngerThanMillis
        )
    }

    /**
     * Moves only pending contextual rows that match the super payload pattern into
     * paused_liquidity.
     */
    suspend fun pauseModernReplyLaneLiquidityBacklog(): Int {
        return database.outboxMessageDao().updateStatusWherePayloadPattern(
            oldStatus = PENDING_STATUS,
            newStatus = PAUSED_LIQUIDITY_STATUS,
            payloadType = CONTEXTUAL_PAYLOAD_TYPE,
            payloadPattern = CONTEXTUAL_SUPER_PAYLOAD_PATTERN
        )
    }

    /**
     * Passes the same type and pattern as exclusions, so rows paused by
     * pauseModernReplyLaneLiquidityBacklog are not the target of this resume.
     */
    suspend fun resumePausedLiquidityUserMessages(): Int {
        return database.outboxMessageDao().updateStatusWhereExcludingPayloadPattern(
            oldStatus = PAUSED_LIQUIDITY_STATUS,
            newStatus = PENDING_STATUS,
            excludedPayloadType = CONTEXTUAL_PAYLOAD_TYPE,
            excludedPayloadPattern = CONTEXTUAL_SUPER_PAYLOAD_PATTERN
        )
    }

    /**
     * Deletes rather than resets. Settled rows go first, then every stale row regardless of age,
     * then old broadcasting control rows, then any broadcasting row past the broadcast age. The
     * count of settled rows is not part of the returned summary.
     */
    suspend fun cleanupRestoredTransportDebris(
        nowMillis: Long = System.currentTimeMillis(),
        controlMaxAgeMillis: Long = DEFAULT_CONTEXTUAL_CONTROL_MAX_AGE_MILLIS,
        broadcastMaxAgeMillis: Long = DEFAULT_CONTEXTUAL_BROADCAST_MAX_AGE_MILLIS
    ): OutboxTransportCleanupSummary {
        val dao = database.outboxMessageDao()

        cleanupSettledSubmittedRows(nowMillis = nowMillis)

        val deletedStale = dao.deleteWhereStatus(STALE_STATUS)
        val deletedOldControls = dao.deleteOldControlTransportRows(
            payloadType = CONTEXTUAL_CONTROL_PAYLOAD_TYPE,
            broadcastingStatus = BROADCASTING_STATUS,
            beforeMillis = nowMillis - controlMaxAgeMillis.coerceAtLeast(0L)
        )
        val deletedStuckBroadcasts = dao.deleteOldBroadcastingRows(
            broadcastingStatus = BROADCASTING_STATUS,
            beforeMillis = nowMillis - broadcastMaxAgeMillis.coerceAtLeast(0L)
        )

        return OutboxTransportCleanupSummary(
            removedStale = deletedStale,
            removedOldControls = deletedOldControls,
            removedOldBroadcasts = deletedStuckBroadcasts
        )
    }

    /**
     * With the 2_000 default and nowMillis 10_000, settled rows are checked against a cutoff of
     * 8_000, and a negative age clamps to a cutoff of nowMillis.
     */
    suspend fun cleanupSettledSubmittedRows(
        nowMillis: Long = System.currentTimeMillis(),
        minVisibleAgeMillis: Long = MIN_SETTLED_SUBMITTED_VISIBLE_AGE_MILLIS
    ): Int {
        return database.outboxMessageDao().deleteSettledSubmittedRows(
            statuses = listOf(SUBMITTED_STATUS, PENDING_INDEXER_STATUS, PENDING_VERIFICATION_STATUS),
            beforeMillis = nowMillis - minVisibleAgeMillis.coerceAtLeast(0L)
        )
    }

    /**
     * Unlike the settled cleanup, pending_verification is not in this list, so such rows are never
     * reset to pending here.
     */
    suspend fun resetSubmittedWithoutOutboundTx(): Int {
        return database.outboxMessageDao().resetSubmittedRowsWithoutOutboundTx(
            submittedStatuses = listOf(SUBMITTED_STATUS, PENDING_INDEXER_STATUS),
            pendingStatus = PENDING_STATUS
        )
    }

    /**
     * Other entity fields keep their constructor defaults.
     */
    suspend fun enqueueEncryptedPayload(
        conversationId: String,
        peerAddress: String,
        payload: String,
        payloadType: String,
        status: String = "pending_local",
        createdAtMillis: Long = System.currentTimeMillis()
    ): OutboxMessageEntity {
        val entity = OutboxMessageEntity(
            conversationId = conversationId,
            peerAddress = peerAddress,
            payload = payload,
            payloadType = payloadType,
            status = status,
            createdAtMillis = createdAtMillis
        )
        val id = database.outboxMessageDao().insert(entity)
        // Returns a copy carrying the row id from the insert, and the entity built above keeps its
        // default id.
        return entity.copy(id = id)
    }

    suspend fun updateStatus(id: Long, status: String) {
        database.outboxMessageDao().updateStatus(id, status)
    }

    suspend fun updatePayloadAndStatus(
        id: Long,
        payload: String,
        payloadType: String,
        status: String
    ): Boolean {
        return database.outboxMessageDao().updatePayloadAndStatus(
            id = id,
            payload = payload,
            payloadType = payloadType,
            status = status
        ) > 0
    }

    /**
     * A compare-and-set: the row moves to broadcasting only if it is still pending, so when two
     * callers claim the same id, only one gets true.
     */
    suspend fun claimPendingForBroadcast(id: Long): Boolean {
        return database.outboxMessageDao().updateStatusIfCurrent(
            id = id,
            oldStatus = PENDING_STATUS,
            newStatus = BROADCASTING_STATUS
        ) > 0
    }

    suspend fun resetInterruptedBroadcasts(nowMillis: Long = System.currentTimeMillis()) {
        // Broadcasting rows older than two minutes go back to pending, and the number of changed
        // rows is discarded.
        database.outboxMessageDao().updateStatusOlderThan(
            oldStatus = BROADCASTING_STATUS,
            newStatus = PENDING_STATUS,
            beforeMillis = nowMillis - BROADCASTING_STALE_AGE_MILLIS
        )
    }

    suspend fun delete(id: Long) {
        database.outboxMessageDao().delete(id)
    }

    suspend fun deleteForConversation(conversationId: String): Int =
        database.outboxMessageDao().deleteForConversation(conversationId)

    /**
     * The pattern is passed to the DAO unchanged, so its wildcard syntax is whatever that query
     * expects.
     */
    suspend fun deleteWherePayloadLike(pattern: String): Int =
        database.outboxMessageDao().deleteWherePayloadLike(pattern)

    suspend fun deleteWhereLocalOutboundMessagePayloadLike(pattern: String): Int =
        database.outboxMessageDao().deleteWhereLocalOutboundMessagePayloadLike(pattern)

    /**
     * These status strings must equal the values stored in outbox rows. The dispatch states
     * (reserved, prepared, submitted, accepted) are written as literals elsewhere in this class
     * instead.
     */
    private companion object {
        const val PENDING_STATUS = "pending_local"
        const val STALE_STATUS = "stale_local"
        const val PAUSED_LIQUIDITY_STATUS = "paused_liquidity"
        const val BROADCASTING_STATUS = "broadcasting"
        const val SUBMITTED_STATUS = "submitted"
        const val PENDING_INDEXER_STATUS = "pending_indexer"
        const val PENDING_VERIFICATION_STATUS = "pending_verification"
        // 2 * 60 * 1000 = 120_000, the same length as DEFAULT_CONTEXTUAL_BROADCAST_MAX_AGE_MILLIS.
        val BROADCASTING_STALE_AGE_MILLIS: Long = 2 * 60 * 1000L
        val SILENT_CONTEXTUAL_STALE_AGE_MILLIS: Long = 45_000L
        val SILENT_CONTEXTUAL_BROADCAST_STALE_AGE_MILLIS: Long = 15_000L
        val MODERN_VISIBLE_CONTEXTUAL_BROADCAST_STALE_AGE_MILLIS: Long = 20_000L
        const val DEFAULT_CONTEXTUAL_CONTROL_MAX_AGE_MILLIS = 45_000L
        const val DEFAULT_CONTEXTUAL_BROADCAST_MAX_AGE_MILLIS = 120_000L
        // Keeps a newly settled row for at least 2 seconds before cleanupSettledSubmittedRows may
        // delete it.
        const val MIN_SETTLED_SUBMITTED_VISIBLE_AGE_MILLIS = 2_000L
        const val CONTEXTUAL_PAYLOAD_TYPE = "kasia/contextual-v1"
        const val CONTEXTUAL_CONTROL_PAYLOAD_TYPE = "kasia/contextual-control-v1"
        // Both patterns are treated as opaque and passed unchanged as DAO arguments.
        const val CONTEXTUAL_SUPER_PAYLOAD_PATTERN = "ciph_msg:1:comm:kbr1%__kbs1:%"
        const val CONTEXTUAL_HYBRID_PAYLOAD_PATTERN = "ciph_msg:1:comm:kbr1%__kbp1:%"
    }
}
