/*
 * Wraps the Room database for chat messages, read markers and deletion tombstones, trimming and
 * lowercasing each tx id before any lookup or write. Methods that add a row by tx id run inside a
 * transaction that checks, in order, the local deletion record, any row already holding that tx
 * id, and the target conversation, so a deleted or duplicate message is not re-added. Delete paths
 * write a tombstone snapshot before they change the message rows. Public read marking is gated by
 * an authority token: unreadInboundMessagesByIds stores a token per returned message in a bounded
 * cache, and markRead later consumes that entry, so markRead on a message that was not listed
 * first returns false.
 */
package com.alnemex.android.db

import androidx.room.withTransaction

import com.alnemex.android.backup.AlneMexBackupManager
import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import com.alnemex.android.wallet.WalletSummary

import java.util.Locale

import kotlin.math.max

import kotlinx.coroutines.flow.Flow

import org.json.JSONObject

class MessageRepository(
    internal val database: AlneMexDatabase,
) {
    /**
     * Read once when the repository is built; every read-authority capture, match, pin and guarded
     * write below goes through this controller.
     */
    private val directChatAuthority = DirectChatLocalAuthorityRuntime.controller
    /**
     * Guards every access to expectedReadAuthorityByMessage. Even a get needs it, because the map
     * is in access order, so a read reorders its entries.
     */
    private val expectedReadAuthorityLock = Any()

    // Read authority captured when unread messages were listed, keyed by message.
    private val expectedReadAuthorityByMessage =
        object : LinkedHashMap<DirectChatReadAuthorityKey, DirectChatLocalAuthorityToken>(
            256,
            0.75f,
            true
        ) {
            // The third constructor argument turns on access order, so this evicts the least
            // recently used entry once an insert pushes the size past 256. For example, listing
            // 300 unread messages keeps tokens only for the last 256 stored, and markRead on the
            // first 44 then returns false.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<DirectChatReadAuthorityKey, DirectChatLocalAuthorityToken>?
            ): Boolean = size > 256
        }

    /**
     * Plain pass-through to the DAO flow for one conversation.
     */
    fun observeMessages(conversationId: String): Flow<List<MessageEntity>> {
        return database.messageDao().observeMessages(conversationId)
    }

    fun observeRecentMessages(
        conversationId: String,
        limit: Int = 200,
    ): Flow<List<MessageEntity>> {
        // The requested limit is clamped to 1..500, so 0 becomes 1 and 10000 becomes 500.
        return database.messageDao().observeRecentMessages(
            conversationId = conversationId,
            limit = limit.coerceIn(1, 500)
        )
    }

    fun observeRecentMessagesAcrossConversations(limit: Int = 300): Flow<List<MessageEntity>> {
        // Clamped to 1..1000 before querying.
        return database.messageDao().observeRecentMessagesAcrossConversations(limit.coerceIn(1, 1000))
    }

    fun observeArchiveMessagesAcrossConversations(limit: Int = 2000): Flow<List<MessageEntity>> {
        // Clamped to 1..5000. The larger default and ceiling separate this from the
        // recent-messages variant.
        return database.messageDao().observeArchiveMessagesAcrossConversations(limit.coerceIn(1, 5000))
    }

    fun observeReadMarkers(conversationId: String): Flow<List<ReadMarkerEntity>> {
        return database.readMarkerDao().observeForConversation(conversationId)
    }

    fun observeAllReadMarkers(): Flow<List<ReadMarkerEntity>> {
        return database.readMarkerDao().observeAll()
    }

    /**
     * Only the conversation's id is used. Returns 0 when the conversation has no messages, unlike
     * the list overload, which leaves such conversations out.
     */
    suspend fun stableLastActivityMillis(conversation: ConversationEntity): Long {
        return database.messageDao().maxCreatedAtMillisForConversation(conversation.id) ?: 0L
    }

    /**
     * Null when the conversation has no inbound user message.
     */
    suspend fun latestInboundUserMessageAtMillis(conversationId: String): Long? {
        return database.messageDao().maxInboundUserMessageAtMillisForConversation(conversationId)
    }

    /**
     * True as soon as the DAO counts at least one established message.
     */
    suspend fun hasEstablishedMessages(conversationId: String): Boolean {
        return database.messageDao().countEstablishedMessagesForConversation(conversationId) > 0
    }

    /**
     * Decides whether an indexer transaction should be ingested, from the payload type of any row
     * already stored under that tx id.
     */
    suspend fun shouldProcessIndexerTxId(
        txId: String,
        wasProcessedWithoutStableMessage: Boolean = false
    ): Boolean {
        // Lowercasing uses a fixed locale, so the key does not depend on the device language.
        // Other methods use Locale.ROOT for the same step.
        val normalizedTxId = txId.trim().lowercase(Locale.US)
        // A blank id is never processed.
        if (normalizedTxId.isEmpty()) return false

        // Null payloadType means no row exists yet. IndexerTxIngestPolicy then decides from that
        // and the caller's flag.
        val payloadType = database.messageDao().getByTxId(normalizedTxId)?.payloadType
        return IndexerTxIngestPolicy.shouldProcess(
            existingPayloadType = payloadType,
            wasProcessedWithoutStableMessage = wasProcessedWithoutStableMessage
        )
    }

    /**
     * Same lookup as shouldProcessIndexerTxId, but passes the control-message flag to the control
     * rule of the policy.
     */
    suspend fun shouldProcessIndexerControlTxId(
        txId: String,
        wasProcessedControl: Boolean
    ): Boolean {
        val normalizedTxId = txId.trim().lowercase(Locale.US)
        if (normalizedTxId.isEmpty()) return false

        val payloadType = database.messageDao().getByTxId(normalizedTxId)?.payloadType
        return IndexerTxIngestPolicy.shouldProcessControl(
            existingPayloadType = payloadType,
            wasProcessedControl = wasProcessedControl
        )
    }

    /**
     * False for a blank id. Otherwise the policy judges whether the stored row's payload type
     * counts as a stable message.
     */
    suspend fun hasStableMessageForIndexerTxId(txId: String): Boolean {
        val normalizedTxId = txId.trim().lowercase(Locale.US)
        if (normalizedTxId.isEmpty()) return false
        return IndexerTxIngestPolicy.isStableMessage(
            existingPayloadType = database.messageDao().getByTxId(normalizedTxId)?.payloadType
        )
    }

    /**
     * Returns all unread inbound user messages without recording any read authority, so markRead
     * will still refuse them.
     */
    suspend fun unreadInboundUserMessages(): List<MessageEntity> {
        return database.messageDao().listUnreadInboundUserMessages()
    }

    /**
     * Only positive ids are kept, and duplicates are removed. An empty result returns without
     * capturing any authority.
     */
    suspend fun unreadInboundMessagesByIds(messageIds: Collection<Long>): List<MessageEntity> {
        val ids = messageIds.filter { it > 0L }.distinct()
        if (ids.isEmpty()) return emptyList()
        // When no current authority can be captured, nothing is returned and the cache is left
        // unchanged.
        val authorityToken = directChatAuthority.captureCurrent(database) ?: return emptyList()
        val all = mutableListOf<MessageEntity>()
        // Queries in chunks of at most 400 ids. For example, 900 ids become three DAO calls of
        // 400, 400 and 100.
        ids.chunked(400).forEach { chunk ->
            all += database.messageDao().listUnreadInboundMessagesByIds(chunk)
        }
        // All returned messages get the same token under one lock hold. A newer listing overwrites
        // the token an earlier listing stored for the same message.
        synchronized(expectedReadAuthorityLock) {
            all.forEach { message ->
                expectedReadAuthorityByMessage[
                    DirectChatReadAuthorityKey(
                        conversationId = message.conversationId,
                        messageId = message.id
                    )
                ] = authorityToken
            }
        }
        return all
    }

    /**
     * Marks messages directly with one freshly captured token and never reads or changes the
     * cache. Only messages whose guarded write returned true are returned.
     */
    internal suspend fun markUnreadInboundMessagesReadByIds(
        messageIds: Collection<Long>,
        readAtMillis: Long
    ): List<MessageEntity> {
        val ids = messageIds.filter { it > 0L }.distinct()
        if (ids.isEmpty()) return emptyList()
        // Captured once before the chunk loop, so every write in this call is checked against the
        // same authority.
        val authorityToken = directChatAuthority.captureCurrent(database) ?: return emptyList()
        val marked = mutableListOf<MessageEntity>()
        ids.chunked(400).forEach { chunk ->
            database.messageDao().listUnreadInboundMessagesByIds(chunk).forEach { message ->
                if (
                    markRead(
                        conversationId = message.conversationId,
                        messageId = message.id,
                        readAtMillis = readAtMillis,
                        expectedAuthority = authorityToken
                    )
                ) {
                    marked += message
                }
            }
        }
        return marked
    }

    /**
     * Delegates to the controller. Returns the token bound to the given wallet summary, or null.
     */
    internal fun bindReadAuthority(wallet: WalletSummary?): DirectChatLocalAuthorityToken? {
        return directChatAuthority.bindSummary(wallet)
    }

    internal suspend fun isReadAuthorityCurrent(
        expectedAuthority: DirectChatLocalAuthorityToken?
    ): Boolean {
        if (expectedAuthority == null) return false
        // A null token is never current. Otherwise the controller compares it with the wallet row
        // stored right now.
        return directChatAuthority.matches(expectedAuthority, database.walletDao().getWallet())
    }

    internal suspend fun acquireReadAuthorityPin(
        expectedAuthority: DirectChatLocalAuthorityToken?
    ): DirectChatLocalAuthorityOperationPin? {
        // Delegates pin acquisition to the controller for the given token, which may be null.
        return directChatAuthority.acquireOperationPin(database, expectedAuthority)
    }

    /**
     * Looks up the outbound row by conversation and creation time. Null when none matches.
     */
    suspend fun outboundPayloadType(conversationId: String, createdAtMillis: Long): String? {
        return database.messageDao().outboundPayloadType(
            conversationId = conversationId,
            createdAtMillis = createdAtMillis,
        )
    }

    suspend fun outboundSenderAddress(conversationId: String, createdAtMillis: Long): String? {
        return database.messageDao().outboundSenderAddress(
            conversationId = conversationId,
            createdAtMillis = createdAtMillis,
        )
    }

    /**
     * Returns every row in the conversation that has exactly this creation time.
     */
    suspend fun messagesAtConversationTime(
        conversationId: String,
        createdAtMillis: Long
    ): List<MessageEntity> {
        return database.messageDao().listAtConversationTime(
            conversationId = conversationId,
            createdAtMillis = createdAtMillis
        )
    }

    /**
     * Batch form of stableLastActivityMillis. A conversation is left out of the map when its
     * maximum is null or not positive. For example, rows (a, 1700) and (b, null) give {a=1700}.
     */
    suspend fun stableLastActivityMillis(conversations: List<ConversationEntity>): Map<String, Long> {
        if (conversations.isEmpty()) return emptyMap()
        return database.messageDao()
            .maxCreatedAtMillisForConversations(conversations.map { it.id })
            .mapNotNull { row ->
                row.lastActivityAtMillis
                    ?.takeIf { it > 0L }
                    ?.let { row.conversationId to it }
            }
            .toMap()
    }

    /**
     * The tombstone check runs only for a non-blank txId, and it uses txId as passed, without
     * trimming or lowercasing. Messages without a txId are always written.
     */
    suspend fun upsertMessage(
        conversationId: String,
        senderAddress: String,
        payload: String,
        payloadType: String,
        direction: String,
        txId: String? = null,
        createdAtMillis: Long = System.currentTimeMillis(),
    ) {
        if (!txId.isNullOrBlank() && AlneMexLocalTruthPolicy.isMessageDeleted(database, txId)) {
            return
        }
        database.messageDao().upsert(
            MessageEntity(
                conversationId = conversationId,
                senderAddress = senderAddress,
                payload = payload,
                payloadType = payloadType,
                direction = direction,
                txId = txId,
                createdAtMillis = createdAtMillis,
            )
        )
    }

    /**
     * Returns -1 when the txId has a deletion record. Otherwise returns the DAO insert result.
     */
    suspend fun insertMessage(
        conversationId: String,
        senderAddress: String,
        payload: String,
        payloadType: String,
        direction: String,
        txId: String? = null,
        createdAtMillis: Long = System.currentTimeMillis(),
    ): Long {
        if (!txId.isNullOrBlank() && AlneMexLocalTruthPolicy.isMessageDeleted(database, txId)) {
            return -1L
        }
        return database.messageDao().insert(
            MessageEntity(
                conversationId = conversationId,
                senderAddress = senderAddress,
                payload = payload,
                payloadType = payloadType,
                direction = direction,
                txId = txId,
                createdAtMillis = createdAtMillis,
            )
        )
    }

    /**
     * Deletes placeholders created before now minus the window. For example, now 10000 and window
     * 3000 delete those before 7000. A window of 0 or less deletes nothing.
     */
    suspend fun deletePushPlaceholdersOlderThan(
        olderThanMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): Int {
        if (olderThanMillis <= 0L) return 0
        return database.messageDao().deletePushPlaceholdersBefore(nowMillis - olderThanMillis)
    }

    /**
     * Adds an inbound placeholder only if nothing with this tx id exists. Returns true only when a
     * row was actually inserted.
     */
    suspend fun addInboundPushPlaceholderIfMissing(
        conversationId: String,
        senderAddress: String,
        txId: String,
        payload: String,
        payloadType: String,
        createdAtMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        val normalizedTxId = txId.trim().lowercase(Locale.US)
        if (normalizedTxId.isEmpty()) return false
        // The transaction keeps the three checks and the insert atomic, so a concurrent writer
        // cannot slip a row in between the checks and the insert.
        return database.withTransaction {
            if (AlneMexLocalTruthPolicy.isMessageDeleted(database, normalizedTxId)) {
                return@withTransaction false
            }
            if (database.messageDao().getByTxId(normalizedTxId) != null) {
                return@withTransaction false
            }
            // A missing conversation makes the call a no-op returning false, so no orphan message
            // is created.
            database.conversationDao().get(conversationId) ?: return@withTransaction false
            // With ignore-on-conflict, Room returns -1 when the row was skipped, so only a
            // non-negative id counts as inserted.
            val inserted = database.messageDao().insertIgnore(
                MessageEntity(
                    conversationId = conversationId,
                    senderAddress = senderAddress,
                    payload = payload,
                    payloadType = payloadType,
                    direction = "inbound",
                    txId = normalizedTxId,
                    createdAtMillis = createdAtMillis
                )
            ) >= 0L
            inserted
        }
    }

    /**
     * Same check-then-insert sequence as addInboundPushPlaceholderIfMissing, but keeps the
     * caller's direction instead of forcing inbound.
     */
    suspend fun addMessageIfMissing(
        conversationId: String,
        senderAddress: String,
        txId: String,
        payload: String,
        payloadType: String,
        direction: String,
        createdAtMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        val normalizedTxId = txId.trim().lowercase(Locale.US)
        if (normalizedTxId.isEmpty()) return false
        return database.withTransaction {
            if (AlneMexLocalTruthPolicy.isMessageDeleted(database, normalizedTxId)) {
                return@withTransaction false
            }
            if (database.messageDao().getByTxId(normalizedTxId) != null) {
                return@withTransaction false
            }
            database.conversationDao().get(conversationId)
                ?: return@withTransaction false
            val inserted = database.messageDao().insertIgnore(
                MessageEntity(
                    conversationId = conversationId,
                    senderAddress = senderAddress,
                    payload = payload,
                    payloadType = payloadType,
                    direction = direction,
                    txId = normalizedTxId,
                    createdAtMillis = createdAtMillis
                )
            ) >= 0L
            inserted
        }
    }

    /**
     * Inserts a message, or upgrades an existing row under the same tx id. Returns true when a row
     * was inserted or replaced.
     */
    suspend fun addOrReplacePushPlaceholder(
        conversationId: String,
        senderAddress: String,
        txId: String,
        payload: String,
        payloadType: String,
        direction: String,
        createdAtMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        val normalizedTxId = txId.trim().lowercase(Locale.US)
        if (normalizedTxId.isEmpty()) return false
        return database.withTransaction {
            if (AlneMexLocalTruthPolicy.isMessageDeleted(database, normalizedTxId)) {
                return@withTransaction false
            }
            val existing = database.messageDao().getByTxId(normalizedTxId)
            if (existing != null) {
                // An incoming push-type payload never overwrites an existing row. A real payload
                // replaces it only when the binding policy accepts the conversation, sender and
                // direction.
                if (payloadType.startsWith("alnemex/push-") || !IndexerMessageBindingPolicy.canUpgradePushPlaceholder(
                        existing = existing,
                        conversationId = conversationId,
                        senderAddress = senderAddress,
                        direction = direction
                    )
                ) {
                    return@withTransaction false
                }
                // The copy keeps the existing row's id and tx id and replaces the rest, so the
                // upsert updates that row in place.
                database.messageDao().upsert(
                    existing.copy(
                        conversationId = conversationId,
                        senderAddress = senderAddress,
                        payload = payload,
                        payloadType = payloadType,
                        direction = direction,
                        createdAtMillis = createdAtMillis
                    )
                )
                return@withTransaction true
            }
            // With no existing row, this continues exactly like addMessageIfMissing.
            database.conversationDao().get(conversationId)
                ?: return@withTransaction false
            val inserted = database.messageDao().insertIgnore(
                MessageEntity(
                    conversationId = conversationId,
                    senderAddress = senderAddress,
                    payload = payload,
                    payloadType = payloadType,
                    direction = direction,
                    txId = normalizedTxId,
                    createdAtMillis = createdAtMillis
                )
            ) >= 0L
            inserted
        }
    }

    /**
     * Decides whether an authoritative indexer handshake may bind to this tx id. Returns the row
     * previously bound to it so the caller can act on it.
     */
    internal suspend fun prepareAuthoritativeIndexerHandshake(
        txId: String,
        conversationId: String,
        senderAddress: String,
        direction: String,
    ): AuthoritativeIndexerHandshakePreparation {
        val normalizedTxId = txId.trim().lowercase(Locale.US)
        if (normalizedTxId.isEmpty()) {
            return AuthoritativeIndexerHandshakePreparation(
                allowed = false,
                previousMessage = null
            )
        }
        // The action is chosen and any row removed inside one transaction, so the choice still
        // holds when the caller proceeds.
        return database.withTransaction {
            if (AlneMexLocalTruthPolicy.isMessageDeleted(database, normalizedTxId)) {
                return@withTransaction AuthoritativeIndexerHandshakePreparation(
                    allowed = false,
                    previousMessage = null
                )
            }
            val existing = database.messageDao().getByTxId(normalizedTxId)
            when (
                IndexerMessageBindingPolicy.authoritativeHandshakeAction(
                    existing = existing,
                    conversationId = conversationId,
                    senderAddress = senderAddress,
                    direction = direction
                )
            ) {
                // Accept leaves any existing row as it is and returns it as previousMessage.
                AuthoritativeIndexerHandshakeBindingAction.Accept -> {
                    AuthoritativeIndexerHandshakePreparation(
                        allowed = true,
                        previousMessage = existing
                    )
                }

                // RehomeControlRow deletes the mismatched row so the handshake can be stored under
                // this tx id.
                AuthoritativeIndexerHandshakeBindingAction.RehomeControlRow -> {
                    // If the policy chose rehoming but no row exists, the handshake is refused.
                    val mismatched = existing ?: return@withTransaction AuthoritativeIndexerHandshakePreparation(
                        allowed = false,
                        previousMessage = null
                    )
                    val removed = database.messageDao().deleteById(mismatched.id)
                    // When nothing was deleted, the handshake is refused but the row is still
                    // reported.
                    if (removed <= 0) {
                        return@withTransaction AuthoritativeIndexerHandshakePreparation(
                            allowed = false,
                            previousMessage = mismatched
                        )
                    }
                    // Recomputes the old conversation's last activity from its remaining stable
                    // messages. Passes that value and the removed row's timestamp to the DAO,
                    // which applies its own conditional update.
                    mismatched.conversationId.let { oldConversationId ->
                        val recomputedLastActivity = database.conversationDao().maxStableMessageActivityMillis(oldConversationId)
                        database.conversationDao().updateRecomputedActivityIfNotNewer(
                            conversationId = oldConversationId,
                            removedActivityAtMillis = mismatched.createdAtMillis,
                            recomputedActivityAtMillis = recomputedLastActivity
                        )
                    }
                    AuthoritativeIndexerHandshakePreparation(
                        allowed = true,
                        previousMessage = mismatched,
                        rehomedControlRow = true
                    )
                }

                // A tx id already used by an unrelated row is refused, and that row is returned so
                // the caller can inspect it.
                AuthoritativeIndexerHandshakeBindingAction.RejectTxCollision -> {
                    AuthoritativeIndexerHandshakePreparation(
                        allowed = false,
                        previousMessage = existing
                    )
                }
            }
        }
    }

    /**
     * Null for a blank id or when no row holds it.
     */
    suspend fun getByTxId(txId: String): MessageEntity? {
        val normalizedTxId = txId.trim().lowercase(Locale.ROOT)
        if (normalizedTxId.isEmpty()) return null
        return database.messageDao().getByTxId(normalizedTxId)
    }

    /**
     * Deletes one message locally and returns the number of rows removed, or 0 when the id is
     * unknown. All steps share one transaction.
     */
    suspend fun deleteForMe(messageId: Long): Int {
        return database.withTransaction {
            val existing = database.messageDao().getById(messageId) ?: return@withTransaction 0
            // One timestamp is used for both tombstones so they agree.
            val now = System.currentTimeMillis()
            val normalizedTxId = existing.txId?.trim()?.lowercase(Locale.US).orEmpty()
            // A tx-id tombstone is written only when the message has a non-blank tx id.
            if (normalizedTxId.isNotEmpty()) {
                markMessageDeleted(normalizedTxId, deletedAtMillis = now)
            }
            // The portable tombstone is keyed by the backup manager's identity for the message. A
            // message without a tx id still leaves a deletion record.
            val messageStableId = AlneMexBackupManager.messagePortableIdentity(existing)
            database.stateSnapshotDao().upsert(
                StateSnapshotEntity(
                    key = AlneMexBackupManager.messagePortableTombstoneKey(messageStableId),
                    kind = "alnemex/backup-tombstone",
                    json = AlneMexBackupManager.messagePortableTombstoneJson(existing).toString(),
                    updatedAtMillis = now
                )
            )
            // Removes the message's attachment state snapshot before deleting the row.
            database.stateSnapshotDao().delete(attachmentStateSnapshotKey(messageId))
            database.messageDao().deleteById(messageId)
        }
    }

    /**
     * Writes the tombstone first, even when no row matches, then hides matching rows instead of
     * deleting them. Returns the number hidden.
     */
    suspend fun deleteByTxId(txId: String): Int {
        val normalizedTxId = txId.trim().lowercase(Locale.ROOT)
        if (normalizedTxId.isEmpty()) return 0
        markMessageDeleted(normalizedTxId)
        return database.messageDao().hideByTxId(normalizedTxId)
    }

    /**
     * Records a delete-for-everyone received from the peer as an inbound row. isMedia picks
     * between the two fixed payload texts.
     */
    suspend fun markDeleteForEveryoneReceived(
        txId: String,
        conversationId: String,
        senderAddress: String,
        isMedia: Boolean,
        createdAtMillis: Long = System.currentTimeMillis(),
    ): Int {
        return markDeleteForEveryoneState(
            txId = txId,
            conversationId = conversationId,
            senderAddress = senderAddress,
            direction = "inbound",
            payload = if (isMedia) "Anhang geloescht." else "Inhalt geloescht.",
            payloadType = "alnemex/delete-received",
            createdAtMillis = createdAtMillis,
        )
    }

    /**
     * Records our own confirmed delete-for-everyone as an outbound row. isMedia picks the payload
     * text.
     */
    suspend fun markDeleteForEveryoneConfirmed(
        txId: String,
        conversationId: String,
        senderAddress: String,
        isMedia: Boolean,
        createdAtMillis: Long = System.currentTimeMillis(),
    ): Int {
        return markDeleteForEveryoneState(
            txId = txId,
            conversationId = conversationId,
            senderAddress = senderAddress,
            direction = "outbound",
            payload = if (isMedia) "Anhang erfolgreich geloescht." else "Erfolgreich geloescht.",
            payloadType = "alnemex/delete-confirmed",
            createdAtMillis = createdAtMillis,
        )
    }

    /**
     * Unlike the received and confirmed variants, this only rewrites rows that already exist and
     * never inserts. Returns the number of rows updated.
     */
    suspend fun markDeleteForEveryonePending(
        txId: String,
        payload: String = "Loeschen fuer alle laeuft...",
        payloadType: String = "alnemex/delete-pending",
    ): Int {
        val normalizedTxId = txId.trim().lowercase(Locale.ROOT)
        if (normalizedTxId.isEmpty()) return 0
        markMessageDeleted(normalizedTxId)
        return database.messageDao().updatePayloadByTxId(
            txId = normalizedTxId,
            payload = payload,
            payloadType = payloadType,
        )
    }

    /**
     * Shared by the received and confirmed paths. The tombstone is written before the transaction
     * starts, so it stays even if the transaction fails.
     */
    private suspend fun markDeleteForEveryoneState(
        txId: String,
        conversationId: String,
        senderAddress: String,
        direction: String,
        payload: String,
        payloadType: String,
        createdAtMillis: Long,
    ): Int {
        val normalizedTxId = txId.trim().lowercase(Locale.ROOT)
        if (normalizedTxId.isEmpty()) return 0
        markMessageDeleted(normalizedTxId)
        return database.withTransaction {
            // Existing rows with this tx id get the delete payload. Then a row is inserted, and
            // the insert is ignored if it conflicts.
            val updated = database.messageDao().updatePayloadByTxId(
                txId = normalizedTxId,
                payload = payload,
                payloadType = payloadType,
            )
            val inserted = database.messageDao().insertIgnore(
                MessageEntity(
                    conversationId = conversationId,
                    senderAddress = senderAddress,
                    payload = payload,
                    payloadType = payloadType,
                    direction = direction,
                    txId = normalizedTxId,
                    createdAtMillis = createdAtMillis,
                )
            )
            // The count adds 1 only when the insert was kept. For example, no prior row gives 0 +
            // 1. An existing row whose insert is ignored gives 1 + 0.
            if (inserted >= 0L) {
                updated + 1
            } else {
                updated
            }
        }
    }

    /**
     * Normalizes again, so callers passing raw ids still reach the same key. The upsert means
     * repeated deletes only refresh updatedAtMillis.
     */
    private suspend fun markMessageDeleted(txId: String, deletedAtMillis: Long = System.currentTimeMillis()) {
        val normalizedTxId = txId.trim().lowercase(Locale.ROOT)
        if (normalizedTxId.isEmpty()) return
        database.stateSnapshotDao().upsert(
            StateSnapshotEntity(
                key = AlneMexBackupManager.messageTombstoneKey(normalizedTxId),
                kind = "alnemex/backup-tombstone",
                json = JSONObject()
                    .put("type", "message")
                    .put("txId", normalizedTxId)
                    .toString(),
                updatedAtMillis = deletedAtMillis
            )
        )
    }

    /**
     * Per-message key that deleteForMe removes together with the message.
     */
    private fun attachmentStateSnapshotKey(messageId: Long): String {
        return "media_attachment_state:v1:$messageId"
    }

    /**
     * Needs a token stored by an earlier unreadInboundMessagesByIds call. Without one it returns
     * false and writes nothing.
     */
    suspend fun markRead(
        conversationId: String,
        messageId: Long,
        readAtMillis: Long = System.currentTimeMillis()
    ): Boolean {
        val key = DirectChatReadAuthorityKey(conversationId = conversationId, messageId = messageId)
        // The lock is released before the suspending write, because a synchronized block cannot
        // span a suspension. Another listing may therefore replace the entry in the meantime.
        val authorityToken = synchronized(expectedReadAuthorityLock) {
            expectedReadAuthorityByMessage[key]
        } ?: return false
        val marked = markRead(
            conversationId = conversationId,
            messageId = messageId,
            readAtMillis = readAtMillis,
            expectedAuthority = authorityToken
        )
        // Removes the entry only if it still holds the token used here, so a fresher token from a
        // later listing survives. The entry is removed whether or not the write succeeded.
        synchronized(expectedReadAuthorityLock) {
            if (expectedReadAuthorityByMessage[key] == authorityToken) {
                expectedReadAuthorityByMessage.remove(key)
            }
        }
        return marked
    }

    /**
     * The write runs through the controller's mutate with the given token. A null token returns
     * false without touching the database.
     */
    internal suspend fun markRead(
        conversationId: String,
        messageId: Long,
        readAtMillis: Long,
        expectedAuthority: DirectChatLocalAuthorityToken?
    ): Boolean {
        val authorityToken = expectedAuthority ?: return false
        return directChatAuthority.mutate(database, authorityToken, false) {
            val existing = database.readMarkerDao().get(conversationId, messageId)
            // Keeps the later of the stored and new read times, so a marker never moves backward.
            // For example, stored 5000 and new 3000 stay 5000. With no marker, Long.MIN_VALUE lets
            // the new time win.
            database.readMarkerDao().upsert(
                ReadMarkerEntity(
                    conversationId = conversationId,
                    messageId = messageId,
                    readAtMillis = max(existing?.readAtMillis ?: Long.MIN_VALUE, readAtMillis)
                )
            )
            true
        }
    }

    /**
     * Binds a tx id to the outbound row identified by conversation and creation time. Also true
     * when that row already carries the same tx id, so retries succeed.
     */
    suspend fun attachOutboundTxId(conversationId: String, createdAtMillis: Long, txId: String): Boolean {
        val normalizedTxId = txId.trim().lowercase(Locale.ROOT)
        if (normalizedTxId.isEmpty()) return false
        return database.withTransaction {
            // A confirmation placeholder already stored under this tx id in the conversation is
            // removed first, so the attached row does not sit beside it.
            database.messageDao().deleteOutboundIndexerConfirmationPlaceholder(
                conversationId = conversationId,
                txId = normalizedTxId,
            )
            // Tries the regular attach first. Only when it changed no row does it fall back to the
            // local-outbound variant.
            val changed = database.messageDao().attachOutboundTxId(
                conversationId = conversationId,
                createdAtMillis = createdAtMillis,
                txId = normalizedTxId
            ).takeIf { it > 0 } ?: database.messageDao().attachLocalOutboundTxId(
                conversationId = conversationId,
                createdAtMillis = createdAtMillis,
                txId = normalizedTxId
            )
            if (changed > 0) {
                true
            } else {
                // When nothing changed, success means the row already holds this tx id. The
                // comparison uses the same normalization as the input.
                val existingTxId = database.messageDao().outboundTxId(
                    conversationId = conversationId,
                    createdAtMillis = createdAtMillis
                )?.trim()?.lowercase(Locale.ROOT)
                existingTxId == normalizedTxId
            }
        }
    }

    suspend fun hasOutboundMessage(conversationId: String, createdAtMillis: Long): Boolean {
        return database.messageDao().hasOutboundMessage(
            conversationId = conversationId,
            createdAtMillis = createdAtMillis,
        )
    }

    /**
     * The stored id is normalized, and a blank value comes back as null.
     */
    suspend fun outboundTxId(conversationId: String, createdAtMillis: Long): String? {
        return database.messageDao()
            .outboundTxId(conversationId = conversationId, createdAtMillis = createdAtMillis)
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Cutoff is now minus the window, as in deletePushPlaceholdersOlderThan. A window of 0 or less
     * deletes nothing.
     */
    suspend fun deleteStaleOutboundMessagesWithoutOutbox(
        olderThanMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): Int {
        if (olderThanMillis <= 0L) return 0
        return database.messageDao()
            .deleteStaleOutboundMessagesWithoutOutbox(nowMillis - olderThanMillis)
    }

    /**
     * The id is trimmed first. A blank id deletes nothing.
     */
    suspend fun deleteUnsentOutboundMessagesForConversation(conversationId: String): Int {
        val cleanConversationId = conversationId.trim()
        if (cleanConversationId.isEmpty()) return 0
        return database.messageDao().deleteUnsentOutboundMessagesForConversation(cleanConversationId)
    }

    /**
     * Clears a conversation's send backlog: its outbox rows and its unsent outbound messages.
     * Returns (outbox rows removed, messages removed).
     */
    suspend fun cleanupConversation(conversationId: String): Pair<Int, Int> {
        val cleanConversationId = conversationId.trim()
        if (cleanConversationId.isEmpty()) return 0 to 0
        // Outbox rows are removed before the unsent messages. The two deletes are separate
        // statements, not one transaction.
        val outboxRows = database.outboxMessageDao().deleteForConversation(cleanConversationId)
        return outboxRows to deleteUnsentOutboundMessagesForConversation(cleanConversationId)
    }

    /**
     * Stores a receipt carried inside an internal payload for one of this conversation's outbound
     * messages; false when its target is not stored (yet) or the receipt does not apply.
     */
    suspend fun applyInternalReceipt(
        conversationId: String,
        peerAddress: String,
        targetTxId: String,
        receiptState: String,
        sourceTxId: String,
        createdAtMillis: Long,
    ): Boolean = MessageReceiptRepository(database).upsertReceipt(
        conversationId = conversationId,
        peerAddress = peerAddress,
        targetTxId = targetTxId,
        state = receiptState,
        sourceTxId = sourceTxId,
        updatedAtMillis = createdAtMillis,
    ) != null
}
