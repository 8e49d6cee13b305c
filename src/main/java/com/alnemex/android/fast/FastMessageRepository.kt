/*
 * Keeps the local store of Fast messages and guards status changes with the direct-chat local
 * authority, the wallet binding that was current when a row was read or saved. Reads and saves
 * capture the current authority token and remember it per normalized message id in a bounded,
 * lock-guarded map. Later status updates look that token up and run their DAO write through the
 * controller's mutate. Outbound finalization steps instead take an operation pin for the handoff's
 * authority and run their work inside it. The top-level helpers map envelopes to rows and derive
 * the local wallet address that ties a row to an authority.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.wallet.DirectChatLocalAuthorityController
import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import com.alnemex.android.wallet.WalletSummary
import java.util.Locale
import kotlinx.coroutines.flow.Flow

/**
 * True only when the row has the handoff's id, is outbound, and has the handoff's wire sender and
 * recipient. Each stored field is trimmed and compared case-insensitively, but the handoff values
 * are used as given, so they must already be trimmed.
 */
internal fun FastMessageEntity.isOutboundOwnedBy(handoff: FastLocalFinalizationHandoff): Boolean =
    fastMessageId.trim().equals(handoff.fastMessageId, ignoreCase = true) &&
        direction.trim().equals(FastMessageDirection.Outbound.wireValue, ignoreCase = true) &&
        senderAddress.trim().equals(handoff.wireSenderAddress, ignoreCase = true) &&
        receiverAddress.trim().equals(handoff.wireRecipientAddress, ignoreCase = true)

/**
 * Maps an envelope to a row for the given direction and status. A blank preview is stored as null,
 * and other previews are trimmed; for example "  hi " becomes "hi" and "   " becomes null.
 */
internal fun FastMessageEnvelope.toEntity(
    conversationId: String,
    direction: FastMessageDirection,
    status: FastMessageStatus,
    localPreviewText: String?,
    receivedAtMillis: Long?,
    readAtMillis: Long?,
    senderAddressOverride: String? = null,
    receiverAddressOverride: String? = null
): FastMessageEntity {
    val json = toJson()
    // The JSON form is built only for this check. The stored envelope is the separate canonical
    // JSON from toCanonicalJson.
    FastMessageEnvelopeGuards.requireFastOnly(json)
    return FastMessageEntity(
        fastMessageId = fastMessageId,
        conversationId = conversationId,
        senderAddress = senderAddressOverride ?: fromWallet,
        receiverAddress = receiverAddressOverride ?: toWallet,
        direction = direction.wireValue,
        payloadKind = payloadKind,
        deliveryKind = deliveryKind.wireValue,
        encryptedEnvelope = toCanonicalJson(),
        localPreviewText = localPreviewText?.trim()?.takeIf { it.isNotEmpty() },
        envelopeRef = envelopeRef,
        routeAlias = routeAlias,
        status = status.wireValue,
        createdAtMillis = createdAtMillis,
        expiresAtMillis = expiresAtMillis,
        receivedAtMillis = receivedAtMillis,
        readAtMillis = readAtMillis
    )
}

/**
 * Builds a read authority from the controller's bindSummary for the given wallet and the row's
 * local wallet address. Returns null for a blank id, for a direction that is neither inbound nor
 * outbound (which gives no local address), or when bindSummary yields no token.
 */
internal fun bindFastObservedReadAuthority(
    message: FastMessageEntity,
    wallet: WalletSummary?,
    authority: DirectChatLocalAuthorityController
): FastObservedReadAuthority? {
    val normalizedMessageId = message.fastMessageId.normalizedAuthorityMessageId()
    val conversationAddress = message.localWalletAddressForAuthority()
    if (normalizedMessageId.isEmpty() || conversationAddress.isNullOrBlank()) return null
    val token = authority.bindSummary(wallet, conversationAddress) ?: return null
    return FastObservedReadAuthority(
        normalizedFastMessageId = normalizedMessageId,
        localAuthority = token
    )
}

/**
 * Keys of the remembered-authority map and read authorities use this form; for example "
 * Fast:A:B:C " becomes "fast:a:b:c".
 */
internal fun String.normalizedAuthorityMessageId(): String =
    trim().lowercase(Locale.US)

/**
 * Media kinds are matched after trimming and lower-casing, so " Image " counts as media and "text"
 * does not.
 */
private fun String.isFastMediaPayloadKind(): Boolean =
    when (trim().lowercase(Locale.US)) {
        "image", "video", "audio", "file", "pdf" -> true
        else -> false
    }

// The local wallet is the receiver for inbound rows and the sender for outbound rows.
internal fun FastMessageEntity.localWalletAddressForAuthority(): String? {
    val value = when (direction.trim().lowercase(Locale.US)) {
        FastMessageDirection.Inbound.wireValue -> receiverAddress
        FastMessageDirection.Outbound.wireValue -> senderAddress
        else -> null
    }?.trim()?.lowercase(Locale.US)
    // A blank address yields null, the same as an unknown direction, so equality checks against a
    // token's address fail.
    return value?.takeIf { it.isNotEmpty() }
}

class FastMessageRepository(internal val database: AlneMexDatabase) :
    FastMessageLocalStore,
    FastRetryLocalStore,
    FastReceiptLocalStore {

    /**
     * The single controller that captures, matches and pins the authority tokens used by every
     * guarded write in this class.
     */
    internal val directChatAuthority = DirectChatLocalAuthorityRuntime.controller
    /**
     * Guards expectedAuthorityByMessageId. LinkedHashMap is not thread-safe, so each read, write
     * and removal of the map takes this lock.
     */
    internal val expectedAuthorityLock = Any()

    // Bounded map of the local authority each message id was last seen under.
    internal val expectedAuthorityByMessageId =
        object : LinkedHashMap<String, DirectChatLocalAuthorityToken>() {
            // Once an insert pushes the size above 512, the oldest-inserted entry is evicted;
            // re-putting an existing key does not refresh its position. After an eviction,
            // guardedStatusMutation returns its rejected value for that id until a token is
            // remembered for it again.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, DirectChatLocalAuthorityToken>?
            ): Boolean = size > maxRememberedMutationAuthorities
        }

    /**
     * The owner comes from the expected authority when one is given, otherwise from the trimmed,
     * lower-cased hint. Returns null when no owner is known, when nothing can be captured, or when
     * the capture differs from a non-null expected authority.
     */
    override suspend fun captureFinalizationAuthority(
        ownerAddressHint: String?,
        expectedAuthority: FastLocalFinalizationAuthority?
    ): FastLocalFinalizationAuthority? {
        val ownerAddress = expectedAuthority?.ownerAddress ?: ownerAddressHint.orEmpty().trim().lowercase(Locale.US)
        if (ownerAddress.isEmpty()) {
            return null
        }
        val captured = directChatAuthority.captureCurrent(database, ownerAddress)
            ?.toFastLocalFinalizationAuthority()
            ?: return null
        return captured.takeIf { expectedAuthority == null || it == expectedAuthority }
    }

    /**
     * Returns the conversation's peer address, trimmed and lower-cased. Returns null when the
     * conversation is missing or the address is blank.
     */
    override suspend fun peerAddressForConversation(conversationId: String): String? {
        val conversation = database.conversationDao().get(conversationId.trim())
            ?: return null
        return conversation.peerAddress
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotEmpty() }
    }

    fun observeMessages(conversationId: String): Flow<List<FastMessageEntity>> =
        database.fastMessageDao().observeMessages(conversationId)

    fun observeRecentMessages(limit: Int = 100): Flow<List<FastMessageEntity>> =
        database.fastMessageDao().observeRecentMessagesAcrossConversations(limit)

    /**
     * Binds a read authority to the message and the current local wallet.
     */
    internal fun readAuthorityForObservedMessage(
        message: FastMessageEntity,
        wallet: WalletSummary?
    ): FastObservedReadAuthority? =
        bindFastObservedReadAuthority(
            message = message,
            wallet = wallet,
            authority = directChatAuthority
        )

    /**
     * Rebuilds a read authority from the token remembered for this id, without reading the
     * database. Returns null unless the id is non-blank, a token is still remembered (not evicted
     * or consumed), and the row's local wallet address equals the token's address, ignoring case.
     */
    override fun observedAuthorityForStoredMessage(
        message: FastMessageEntity
    ): FastObservedReadAuthority? {
        val fastMessageId = message.fastMessageId.normalizedAuthorityMessageId()
        if (fastMessageId.isEmpty()) {
            return null
        }
        val authority = synchronized(expectedAuthorityLock) {
            expectedAuthorityByMessageId[fastMessageId]
        } ?: return null
        if (!message.localWalletAddressForAuthority().equals(authority.walletAddress, ignoreCase = true)) {
            return null
        }
        return FastObservedReadAuthority(
            normalizedFastMessageId = fastMessageId,
            localAuthority = authority
        )
    }

    /**
     * Loads the unread inbound messages for the given ids and remembers the
     * current local authority for them.
     */
    suspend fun unreadInboundMessagesByIds(fastMessageIds: Collection<String>): List<FastMessageEntity> {
        // Keeps only ids with the "fast:" prefix and at least three colons: "fast:a:b:c" passes
        // and "fast:a:b" does not. Ids are trimmed and deduplicated, but their case is kept.
        val ids = fastMessageIds.asSequence()
            .map { it.trim() }
            .filter { it.startsWith("fast:") && it.count { char -> char == ':' } >= 3 }
            .distinct()
            .toList()
        if (ids.isEmpty()) return emptyList()
        // With no current authority nothing is loaded, so no row is returned without a remembered
        // token.
        val authority = directChatAuthority.captureCurrent(database) ?: return emptyList()
        // Ids are queried 400 at a time, so 900 ids become lookups of 400, 400 and 100. Every
        // returned row gets the captured token remembered.
        return ids.chunked(unreadLookupChunkSize).flatMap { chunk ->
            database.fastMessageDao().listUnreadInboundMessagesByIds(chunk)
        }.also { rememberAuthority(it, authority) }
    }

    suspend fun listMessages(conversationId: String): List<FastMessageEntity> {
        return database.fastMessageDao().listForConversation(conversationId)
    }

    suspend fun unreadInboundMessages(): List<FastMessageEntity> {
        // The authority is captured before the rows are loaded, so the remembered token is the one
        // that was current when the rows were read.
        val authority = directChatAuthority.captureCurrent(database) ?: return emptyList()
        return database.fastMessageDao().listUnreadInboundMessages()
            .also { rememberAuthority(it, authority) }
    }

    /**
     * The lookup uses the id as given. A found row gets the current token remembered under the
     * row's own id. If no token can be captured, the row is still returned but nothing is
     * remembered.
     */
    override suspend fun getByFastMessageId(fastMessageId: String): FastMessageEntity? {
        val message = database.fastMessageDao().getByFastMessageId(fastMessageId)
            ?: return null
        directChatAuthority.captureCurrent(database)?.let {
            rememberAuthority(message.fastMessageId, it)
        }
        return message
    }

    /**
     * Deletes the row for this device only and returns the count deleted. Returns 0 when the id is
     * blank, the row or its conversation is missing, or the peer address is blank.
     */
    suspend fun deleteForMe(fastMessageId: String): Int {
        val normalizedId = fastMessageId.normalizedAuthorityMessageId()
        if (normalizedId.isEmpty()) {
            return 0
        }
        val message = database.fastMessageDao().getByFastMessageId(normalizedId)
            ?: return 0
        val conversation = database.conversationDao().get(message.conversationId)
            ?: return 0
        val peerAddress = conversation.peerAddress.trim().lowercase(Locale.US)
        if (peerAddress.isEmpty()) {
            return 0
        }
        // Inside the peer operation, the row and its conversation are read again, since either may
        // have changed before the operation was acquired. The delete proceeds only if the row
        // still belongs to a conversation with the same peer.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(peerAddress) {
            val current = database.fastMessageDao().getByFastMessageId(normalizedId)
                ?: return@withPeerOperation 0
            val currentConversation = database.conversationDao().get(current.conversationId)
                ?: return@withPeerOperation 0
            if (!currentConversation.peerAddress.trim().equals(conversation.peerAddress, ignoreCase = true)) {
                return@withPeerOperation 0
            }
            val deleted = database.fastMessageDao().deleteByFastMessageId(normalizedId)
            // Recomputes the conversation's activity from the row read inside the operation.
            syncFastMessageActivity(current)
            deleted
        }
    }

    /**
     * A message counts as media when its payload kind is a media kind or an attachment row exists
     * for the id. Returns false for a blank id or a missing message.
     */
    suspend fun isMediaMessage(fastMessageId: String): Boolean {
        val normalizedId = fastMessageId.normalizedAuthorityMessageId()
        if (normalizedId.isEmpty()) {
            return false
        }
        val message = database.fastMessageDao().getByFastMessageId(normalizedId) ?: return false
        return message.payloadKind.isFastMediaPayloadKind() ||
            database.fastAttachmentDao().getByFastMessageId(normalizedId) != null
    }

    override suspend fun saveOutboundPending(
        conversationId: String,
        envelope: FastMessageEnvelope,
        localPreviewText: String?,
        updateConversationActivity: Boolean,
        expectedAuthority: FastLocalFinalizationAuthority?
    ): FastLocalSaveResult {
        // The owner is the expected authority's owner, or otherwise the envelope's sender. Capture
        // fails, and the save is rejected, when no authority is current for that owner.
        val owner = expectedAuthority?.ownerAddress ?: envelope.fromWallet
        val authority = directChatAuthority.captureCurrent(database, owner)
            ?: return FastLocalSaveResult.AuthorityRejected
        if (expectedAuthority != null && authority.toFastLocalFinalizationAuthority() != expectedAuthority) {
            return FastLocalSaveResult.AuthorityRejected
        }
        // mutate runs the block only while the captured authority is still current, otherwise it
        // returns AuthorityRejected. The authority is remembered for the id only on Stored.
        return directChatAuthority.mutate(
            database = database,
            token = authority,
            rejected = FastLocalSaveResult.AuthorityRejected,
            block = {
                FastOutboundPendingSave(
                    this,
                    envelope,
                    conversationId,
                    localPreviewText,
                    updateConversationActivity,
                    authority
                )()
            }
        ).also { result ->
            if (result is FastLocalSaveResult.Stored) rememberAuthority(envelope.fastMessageId, authority)
        }
    }

    /**
     * There is no expected authority to compare here. The token is captured for the local receiver
     * address (the override, or else the envelope's toWallet), and mutate's check is the only
     * gate.
     */
    suspend fun saveInboundReceived(
        conversationId: String,
        envelope: FastMessageEnvelope,
        localPreviewText: String? = null,
        receivedAtMillis: Long = System.currentTimeMillis(),
        localSenderAddress: String? = null,
        localReceiverAddress: String? = null
    ): FastLocalSaveResult {
        val authority = directChatAuthority.captureCurrent(
            database = database,
            expectedWalletAddress = localReceiverAddress ?: envelope.toWallet
        ) ?: return FastLocalSaveResult.AuthorityRejected
        // Conversation activity is touched before the row is written, and both steps run inside
        // the same mutate block.
        return directChatAuthority.mutate(
            database = database,
            token = authority,
            rejected = FastLocalSaveResult.AuthorityRejected,
            block = {
                touchExistingConversationActivity(conversationId, receivedAtMillis)
                FastInboundReceivedSave(
                    this,
                    envelope,
                    conversationId,
                    localPreviewText,
                    receivedAtMillis,
                    localSenderAddress,
                    localReceiverAddress,
                    authority
                )()
            }
        ).also { result ->
            if (result is FastLocalSaveResult.Stored) rememberAuthority(envelope.fastMessageId, authority)
        }
    }

    /**
     * Without an expected authority, the token remembered for the id is used. With one, the
     * current token for its owner must equal it, and that token then replaces the remembered one.
     * A blank id or a missing or mismatched token yields AuthorityRejected.
     */
    override suspend fun markPending(
        fastMessageId: String,
        expectedAuthority: FastLocalFinalizationAuthority?
    ): FastLocalPendingResult {
        val normalizedId = fastMessageId.normalizedAuthorityMessageId()
        if (normalizedId.isEmpty()) {
            return FastLocalPendingResult.AuthorityRejected
        }
        val authority = if (expectedAuthority == null) {
            synchronized(expectedAuthorityLock) { expectedAuthorityByMessageId[normalizedId] }
                ?: return FastLocalPendingResult.AuthorityRejected
        } else {
            directChatAuthority.captureCurrent(database, expectedAuthority.ownerAddress)
                ?.takeIf { it.toFastLocalFinalizationAuthority() == expectedAuthority }
                ?.also { rememberAuthority(normalizedId, it) }
                ?: return FastLocalPendingResult.AuthorityRejected
        }
        // Both 0 changed rows and the -1 rejection map to AuthorityRejected; only a positive count
        // gives Applied.
        val changed = guardedStatusMutationWithAuthority(authority, rejectedValue = -1) {
            database.fastMessageDao().updateStatusIfChanged(
                fastMessageId = fastMessageId,
                status = FastMessageStatus.Pending.wireValue
            )
        }
        return if (changed > 0) {
            FastLocalPendingResult.Applied(authority.toFastLocalFinalizationAuthority())
        } else {
            FastLocalPendingResult.AuthorityRejected
        }
    }

    /**
     * Uses the remembered token without consuming it. Returns -1 when no token is remembered or
     * the token is stale, otherwise the DAO's count.
     */
    override suspend fun markSent(fastMessageId: String): Int {
        return guardedStatusMutation(fastMessageId) {
            database.fastMessageDao().updateStatus(fastMessageId, FastMessageStatus.Sent.wireValue)
        }
    }

    /**
     * Uses the same guard as markSent; the token stays remembered, so later status writes for this
     * id can still use it.
     */
    override suspend fun markFailed(fastMessageId: String): Int {
        return guardedStatusMutation(fastMessageId) {
            database.fastMessageDao().updateStatus(fastMessageId, FastMessageStatus.Failed.wireValue)
        }
    }

    /**
     * Reads the envelope under an operation pin for the handoff's authority. Returns null when no
     * pin is granted, the pinned mutate is rejected, or the loader returns null. use closes the
     * pin in every case.
     */
    override suspend fun loadAwaitingTransportEnvelope(
        handoff: FastLocalFinalizationHandoff
    ): FastMessageEnvelope? = operationPinFor(handoff.authority)?.use { pin ->
        pin.mutate(rejected = null) { loadAwaitingTransportEnvelopeLocal(handoff) }
    }

    /**
     * A handoff with no required connected peer is always authorized. Otherwise the peer's contact
     * must count as connected under ContactConnectionEligibilityPolicy and must not be locally
     * deleted.
     */
    override suspend fun isTransportAuthorized(
        handoff: FastLocalFinalizationHandoff
    ): Boolean {
        val peerAddress = handoff.requiredConnectedPeerAddress ?: return true
        val contactRepository = ContactRepository(database)
        if (!ContactConnectionEligibilityPolicy.isConnected(contactRepository.getContact(peerAddress))) {
            return false
        }
        return !contactRepository.isLocallyDeleted(peerAddress)
    }

    // Drops the mutation authority remembered for the message under this owner, so no guarded
    // status update keeps running for a send that was cancelled before the broker call.
    override suspend fun cancelConversationOperations(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String
    ) {
        val normalizedId = fastMessageId.normalizedAuthorityMessageId()
        synchronized(expectedAuthorityLock) {
            val remembered = expectedAuthorityByMessageId[normalizedId] ?: return
            // The entry is removed only if it still maps to this authority, so a token remembered
            // later under a different authority is left in place.
            if (remembered.toFastLocalFinalizationAuthority() == authority) {
                expectedAuthorityByMessageId.remove(normalizedId)
            }
        }
    }

    // Deletes the still-unsent outbound row that the owner prepared. True when nothing owned by it
    // remains; false when the authority is not current or the row belongs to another owner.
    override suspend fun discardOwnedPreparedIntent(
        owner: FastLocalMessageOwnerProvenance,
        drainOwnerAuthority: FastLocalFinalizationAuthority?
    ): Boolean {
        // A drain owner authority, when given, must equal the owner's authority; otherwise nothing
        // is deleted.
        if (drainOwnerAuthority != null && drainOwnerAuthority != owner.authority) return false
        val pin = operationPinFor(owner.authority) ?: return false
        return pin.use {
            pin.mutate(rejected = false) {
                val current = database.fastMessageDao().getByFastMessageId(owner.fastMessageId)
                    ?: return@mutate true
                // A row that is not outbound or has different wire addresses is kept, and the
                // result is false; a matching id alone is not enough.
                val owned = current.direction.trim().equals(FastMessageDirection.Outbound.wireValue, ignoreCase = true) &&
                    current.senderAddress.trim().equals(owner.wireSenderAddress, ignoreCase = true) &&
                    current.receiverAddress.trim().equals(owner.wireRecipientAddress, ignoreCase = true)
                owned && database.fastMessageDao().deleteByFastMessageId(owner.fastMessageId) > 0
            }
        }
    }

    /**
     * Wraps the pin from operationPinFor. Returns null when the authority is no longer current or
     * no pin can be acquired.
     */
    override suspend fun acquireFinalizationOperationPin(
        authority: FastLocalFinalizationAuthority
    ): FastLocalFinalizationOperationPin? =
        operationPinFor(authority)?.let(::DirectChatFastLocalFinalizationOperationPin)

    /**
     * A missing pin, a rejected mutate, or a FastReferenceFinalizationRollback thrown inside the
     * block all become Deferred, and use still closes the pin.
     */
    override suspend fun finalizeRemoteDurable(
        handoff: FastLocalFinalizationHandoff
    ): FastLocalFinalization {
        val pin = operationPinFor(handoff.authority) ?: return FastLocalFinalization.Deferred
        return try {
            pin.use {
                pin.mutate(rejected = FastLocalFinalization.Deferred) { finalizeRemoteDurableLocal(handoff) }
            }
        } catch (_: FastReferenceFinalizationRollback) {
            FastLocalFinalization.Deferred
        }
    }

    /**
     * Uses the same pinning as finalizeRemoteDurable, but a FastReferenceFinalizationRollback is
     * not caught here and reaches the caller.
     */
    override suspend fun finalizeTransportFailure(
        handoff: FastLocalFinalizationHandoff
    ): FastLocalFinalization {
        val pin = operationPinFor(handoff.authority) ?: return FastLocalFinalization.Deferred
        return pin.use {
            pin.mutate(rejected = FastLocalFinalization.Deferred) { finalizeTransportFailureLocal(handoff) }
        }
    }

    /**
     * Keeps the remembered token after marking the row delivered. Returns -1 when no token is
     * remembered or the token is stale.
     */
    override suspend fun markDelivered(fastMessageId: String): Int {
        return guardedStatusMutation(
            fastMessageId = fastMessageId,
            rejectedValue = -1
        ) {
            database.fastMessageDao().markDelivered(fastMessageId)
        }
    }

    /**
     * consumeAuthority drops the remembered token after the attempt, whether the write was applied
     * or rejected, if the map still holds that same token. No further map-guarded write for this
     * id runs until a token is remembered again.
     */
    override suspend fun markRemoteRead(fastMessageId: String, readAtMillis: Long): Int {
        return guardedStatusMutation(
            fastMessageId = fastMessageId,
            consumeAuthority = true,
            rejectedValue = -1
        ) {
            database.fastMessageDao().markRemoteRead(
                fastMessageId = fastMessageId,
                readAtMillis = readAtMillis
            )
        }
    }

    /**
     * Returns true only if the row still exists, its local wallet address matches the token's, and
     * the controller matches the token against the wallet read now from walletDao.
     */
    override suspend fun isObservedAuthorityCurrent(
        expectedAuthority: FastObservedReadAuthority
    ): Boolean {
        val target = database.fastMessageDao().getByFastMessageId(expectedAuthority.normalizedFastMessageId)
            ?: return false
        if (!target.localWalletAddressForAuthority().equals(
                expectedAuthority.localAuthority.walletAddress,
                ignoreCase = true
            )
        ) {
            return false
        }
        return directChatAuthority.matches(
            expectedAuthority.localAuthority,
            database.walletDao().getWallet()
        )
    }

    /**
     * Checks the row the same way as isObservedAuthorityCurrent, then acquires a pin for the
     * token. The pin is kept only if the pinned token has the same wallet address, binding hash
     * and revision; otherwise it is closed before null is returned, so it is not left held.
     */
    override suspend fun acquireObservedAuthorityPin(
        expectedAuthority: FastObservedReadAuthority
    ): FastObservedReadOperationPin? {
        val target = database.fastMessageDao().getByFastMessageId(expectedAuthority.normalizedFastMessageId)
            ?: return null
        if (!target.localWalletAddressForAuthority().equals(
                expectedAuthority.localAuthority.walletAddress,
                ignoreCase = true
            )
        ) {
            return null
        }
        val pin = directChatAuthority.acquireOperationPin(
            database,
            expectedAuthority.localAuthority
        ) ?: return null
        return if (
            pin.token.walletAddress == expectedAuthority.localAuthority.walletAddress &&
            pin.token.walletBindingHash == expectedAuthority.localAuthority.walletBindingHash &&
            pin.token.walletRevision == expectedAuthority.localAuthority.walletRevision
        ) {
            DirectChatFastObservedReadOperationPin(pin)
        } else {
            pin.close()
            null
        }
    }

    /**
     * With an expected authority, its id must equal the normalized id, and its token guards the
     * write directly, independent of the map. Without one, the remembered token is used. A blank
     * id or an id mismatch returns -1.
     */
    override suspend fun markRead(
        fastMessageId: String,
        readAtMillis: Long,
        expectedAuthority: FastObservedReadAuthority?
    ): Int {
        val normalizedId = fastMessageId.normalizedAuthorityMessageId()
        if (normalizedId.isEmpty()) {
            return -1
        }
        if (expectedAuthority != null) {
            if (expectedAuthority.normalizedFastMessageId != normalizedId) {
                return -1
            }
            return guardedStatusMutationWithAuthority(expectedAuthority.localAuthority, rejectedValue = -1) {
                database.fastMessageDao().markRead(
                    fastMessageId = normalizedId,
                    readAtMillis = readAtMillis
                )
            }
        }
        return guardedStatusMutation(
            fastMessageId = normalizedId,
            rejectedValue = -1
        ) {
            database.fastMessageDao().markRead(
                fastMessageId = normalizedId,
                readAtMillis = readAtMillis
            )
        }
    }

    /**
     * Shows a pending delete with a fixed preview chosen by isMedia. The remembered token is not
     * consumed, so a later delete-state update for this id can still be guarded.
     */
    suspend fun markDeleteForEveryonePending(fastMessageId: String, isMedia: Boolean): Int =
        markDeleteForEveryoneState(
            fastMessageId = fastMessageId,
            payloadKind = "delete-pending",
            consumeAuthority = false,
            localPreviewText = if (isMedia) "Anhang wird fuer alle geloescht..." else "Loeschen fuer alle laeuft..."
        )

    /**
     * Consumes the remembered token after the write.
     */
    suspend fun markDeleteForEveryoneReceived(fastMessageId: String, isMedia: Boolean): Int =
        markDeleteForEveryoneState(
            fastMessageId = fastMessageId,
            payloadKind = "delete-received",
            consumeAuthority = true,
            localPreviewText = if (isMedia) "Anhang geloescht." else "Inhalt geloescht."
        )

    suspend fun markDeleteForEveryoneConfirmed(fastMessageId: String, isMedia: Boolean): Int =
        markDeleteForEveryoneState(
            fastMessageId = fastMessageId,
            payloadKind = "delete-confirmed",
            consumeAuthority = true,
            localPreviewText = if (isMedia) "Anhang erfolgreich geloescht." else "Erfolgreich geloescht."
        )

    /**
     * Returns 0 for a blank id, but -1 when no token is remembered or the token is stale.
     * guardedStatusMutation normalizes the id again, and the delete time is taken only when the
     * guarded block runs.
     */
    private suspend fun markDeleteForEveryoneState(
        fastMessageId: String,
        payloadKind: String,
        consumeAuthority: Boolean,
        localPreviewText: String
    ): Int {
        val normalizedId = fastMessageId.trim().lowercase(Locale.ROOT)
        if (normalizedId.isEmpty()) {
            return 0
        }
        return guardedStatusMutation(
            fastMessageId = normalizedId,
            consumeAuthority = consumeAuthority,
            rejectedValue = -1
        ) {
            database.fastMessageDao().updateDeletePresentation(
                fastMessageId = normalizedId,
                payloadKind = payloadKind,
                localPreviewText = localPreviewText,
                deletedAtMillis = System.currentTimeMillis()
            )
        }
    }

    /**
     * Uses the same id filter as unreadInboundMessagesByIds, but also lower-cases the ids. Rows
     * whose local wallet differs from the captured token are skipped, and each remaining row is
     * marked read under that token. A row is returned only if its markRead changed a row, so -1
     * and 0 both drop it. Nothing is remembered in the map here.
     */
    internal suspend fun markUnreadInboundMessagesReadByIds(
        fastMessageIds: Collection<String>,
        readAtMillis: Long
    ): List<FastMessageEntity> {
        val ids = fastMessageIds.asSequence()
            .map { id -> id.normalizedAuthorityMessageId() }
            .filter { id -> id.startsWith("fast:") && id.count { it == ':' } >= 3 }
            .distinct()
            .toList()
        if (ids.isEmpty()) return emptyList()
        val authority = directChatAuthority.captureCurrent(database) ?: return emptyList()
        return ids.chunked(unreadLookupChunkSize).flatMap { chunk ->
            database.fastMessageDao().listUnreadInboundMessagesByIds(chunk)
        }.filter { message ->
            message.localWalletAddressForAuthority().equals(authority.walletAddress, ignoreCase = true)
        }.mapNotNull { message ->
            guardedStatusMutationWithAuthority(authority, rejectedValue = -1) {
                database.fastMessageDao().markRead(
                    fastMessageId = message.fastMessageId,
                    readAtMillis = readAtMillis
                )
            }.takeIf { it > 0 }?.let { message }
        }
    }

    /**
     * Runs without any authority check; the DAO applies the expiry rule against nowMillis.
     */
    suspend fun deleteExpired(nowMillis: Long = System.currentTimeMillis()): Int {
        return database.fastMessageDao().deleteExpired(nowMillis)
    }

    // A removed row hands the conversation's activity back to its newest remaining chain or Fast
    // message, unless newer activity was written meanwhile.
    private suspend fun syncFastMessageActivity(removed: FastMessageEntity) {
        val conversations = database.conversationDao()
        val remainingFast = database.fastMessageDao().listForConversation(removed.conversationId)
            .maxOfOrNull { it.createdAtMillis }
        // The new activity is the later of the newest stable message activity and the newest
        // remaining Fast createdAt, or null when neither exists. For example, remaining Fast rows
        // at 100 and 250 with stable activity 200 give 250.
        conversations.updateRecomputedActivityIfNotNewer(
            removed.conversationId,
            removed.createdAtMillis,
            listOfNotNull(conversations.maxStableMessageActivityMillis(removed.conversationId), remainingFast).maxOrNull(),
        )
    }

    /**
     * Only moves lastMessageAtMillis forward on an existing conversation. Blank ids and missing
     * conversations are ignored, and a time equal to or older than the stored one is skipped. A
     * null stored time counts as Long.MIN_VALUE, so any time replaces it. For example, a stored
     * 1000 with activity 900 stays unchanged.
     */
    internal suspend fun touchExistingConversationActivity(
        conversationId: String,
        activityAtMillis: Long
    ) {
        val normalizedId = conversationId.trim()
        if (normalizedId.isEmpty()) return
        val conversation = database.conversationDao().get(normalizedId) ?: return
        if (activityAtMillis <= (conversation.lastMessageAtMillis ?: Long.MIN_VALUE)) return
        database.conversationDao().upsert(
            conversation.copy(lastMessageAtMillis = activityAtMillis)
        )
    }

    private fun rememberAuthority(
        messages: List<FastMessageEntity>,
        authority: DirectChatLocalAuthorityToken
    ) {
        messages.forEach { message -> rememberAuthority(message.fastMessageId, authority) }
    }

    /**
     * Looks up the remembered token for the normalized id and runs the mutation through mutate
     * with it. A blank id or a missing token returns rejectedValue without calling the mutation.
     */
    private suspend fun guardedStatusMutation(
        fastMessageId: String,
        consumeAuthority: Boolean = false,
        rejectedValue: Int = authorityRejectedMutation,
        mutation: suspend () -> Int
    ): Int {
        val normalizedId = fastMessageId.normalizedAuthorityMessageId()
        if (normalizedId.isEmpty()) {
            return rejectedValue
        }
        val authority = synchronized(expectedAuthorityLock) {
            expectedAuthorityByMessageId[normalizedId]
        } ?: return rejectedValue
        return guardedStatusMutationWithAuthority(authority, rejectedValue, mutation).also {
            // The entry is removed only if it still holds the same token, so a token remembered in
            // the meantime by another call is kept.
            if (consumeAuthority) {
                synchronized(expectedAuthorityLock) {
                    if (expectedAuthorityByMessageId[normalizedId] == authority) {
                        expectedAuthorityByMessageId.remove(normalizedId)
                    }
                }
            }
        }
    }

    /**
     * Returns rejectedValue when the controller rejects the token, otherwise the mutation's count.
     */
    private suspend fun guardedStatusMutationWithAuthority(
        expectedAuthority: DirectChatLocalAuthorityToken,
        rejectedValue: Int,
        mutation: suspend () -> Int
    ): Int = directChatAuthority.mutate(
        database = database,
        token = expectedAuthority,
        rejected = rejectedValue,
        block = mutation
    )

    /**
     * Captures the current token for the authority's owner and pins it only if it converts to
     * exactly this authority. Returns null when nothing is captured, the tokens do not match, or
     * no pin is granted.
     */
    private suspend fun operationPinFor(
        authority: FastLocalFinalizationAuthority
    ): DirectChatLocalAuthorityOperationPin? {
        val current = directChatAuthority.captureCurrent(database, authority.ownerAddress)
            ?: return null
        if (current.toFastLocalFinalizationAuthority() != authority) {
            return null
        }
        return directChatAuthority.acquireOperationPin(database, current)
    }

    /**
     * Blank ids are not stored, and a newer token for the same id overwrites the older one.
     */
    private fun rememberAuthority(
        fastMessageId: String,
        authority: DirectChatLocalAuthorityToken
    ) {
        val normalizedId = fastMessageId.normalizedAuthorityMessageId()
        if (normalizedId.isNotEmpty()) {
            synchronized(expectedAuthorityLock) {
                expectedAuthorityByMessageId[normalizedId] = authority
            }
        }
    }

    private companion object {
        /**
         * Returned when no token is remembered or the token is stale, so callers can tell it apart
         * from a DAO count of 0.
         */
        const val authorityRejectedMutation = -1
        const val maxRememberedMutationAuthorities = 512
        /**
         * Number of ids sent per unread lookup query.
         */
        const val unreadLookupChunkSize = 400
    }
}
