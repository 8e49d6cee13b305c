package com.alnemex.android.db

import com.alnemex.android.backup.AlneMexBackupManager
import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.protocol.ContactInviteV2StoredIngressProvenance
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.ContactInviteV2StoredRequestPolicy
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * Contact requests as the app reads and writes them: keys and peer addresses are stored trimmed and
 * lowercased, and contact-invite v2 rows follow ContactInviteV2StoredRequestPolicy.
 */
class ContactRequestRepository(internal val database: AlneMexDatabase) {
    private val dao get() = database.contactRequestDao()

    suspend fun get(requestKey: String): ContactRequestEntity? = dao.get(requestKey.trim().lowercase(Locale.US))

    suspend fun listForPeer(peerAddress: String): List<ContactRequestEntity> = dao.listForPeer(normalizeAddress(peerAddress))

    suspend fun listForSourceIds(sourceIds: List<String>): List<ContactRequestEntity> =
        dao.listForSourceIds(sourceIds.map { it.trim().lowercase(Locale.US) }.filter(String::isNotEmpty).distinct())

    suspend fun listForInviteId(inviteId: String): List<ContactRequestEntity> =
        inviteId.trim().takeIf { it.isNotEmpty() }?.let { dao.listForInviteId(it) }.orEmpty()

    /**
     * Writes the request under its normalized key and peer and returns the stored row. With
     * replaceExisting false a stored row is kept and returned. A live invite must carry the v2
     * marks, else nothing is written and null is returned.
     */
    suspend fun upsert(
        request: ContactRequestEntity,
        replaceExisting: Boolean = true,
        isLiveInvite: Boolean = false,
    ): ContactRequestEntity? {
        if (isLiveInvite && !ContactInviteV2StoredRequestPolicy.isContactInviteV2(request)) return null
        val normalized = request.copy(
            requestKey = request.requestKey.trim().lowercase(Locale.US),
            peerAddress = normalizeAddress(request.peerAddress),
        )
        if (!replaceExisting) dao.get(normalized.requestKey)?.let { return it }
        dao.upsert(normalized)
        return dao.get(normalized.requestKey)
    }

    suspend fun remove(requestKey: String): Int = dao.delete(requestKey.trim().lowercase(Locale.US))

    /**
     * Writes one request from its parts, over the stored row when there is one: a response or
     * retraction keeps the stored request time, tx id and profile fields it does not carry. The
     * requester's last-seen time and the locally-deleted mark have no column and are not stored;
     * a preannounced new row is provisional until its fetch deadline, while a stored row keeps its
     * provisional state.
     * Returns the stored row; null without a request key.
     */
    suspend fun upsert(
        requestKey: String?,
        requesterAddress: String,
        responderAddress: String,
        peerAddress: String,
        direction: ContactRequestDirection,
        status: ContactRequestStatus,
        requesterDomain: String? = null,
        requesterDisplayName: String,
        requesterBio: String? = null,
        requesterTxId: String? = null,
        updatedAtMillis: Long,
        responseTxId: String? = null,
        respondedAtMillis: Long? = null,
        initiatorLastSeenAtMillis: Long? = null,
        contactPurpose: String? = null,
        contactInviteId: String? = null,
        contactInviteMode: String? = null,
        locallyDeleted: Boolean = false,
        requestPreannounce: Boolean = false,
        requestFetchPendingUntilMillis: Long? = null,
    ): ContactRequestEntity? {
        val key = requestKey?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val existing = get(key)
        val request = existing?.copy(
            direction = direction.value,
            status = status.value,
            knsDomain = requesterDomain ?: existing.knsDomain,
            bio = requesterBio ?: existing.bio,
            requestTxId = existing.requestTxId ?: normalizeNullable(requesterTxId),
            responseTxId = normalizeNullable(responseTxId) ?: existing.responseTxId,
            responseBlockTimeMillis = respondedAtMillis ?: existing.responseBlockTimeMillis,
            updatedAtMillis = maxOf(existing.updatedAtMillis, updatedAtMillis),
            protocolPurpose = contactPurpose ?: existing.protocolPurpose,
            inviteId = contactInviteId ?: existing.inviteId,
            inviteMode = contactInviteMode ?: existing.inviteMode,
        ) ?: ContactRequestEntity(
            requestKey = key,
            peerAddress = peerAddress,
            requesterAddress = normalizeAddress(requesterAddress),
            targetAddress = normalizeAddress(responderAddress),
            knsDomain = requesterDomain,
            displayName = requesterDisplayName,
            bio = requesterBio,
            direction = direction.value,
            status = status.value,
            requestTxId = normalizeNullable(requesterTxId),
            requestBlockTimeMillis = updatedAtMillis,
            responseTxId = normalizeNullable(responseTxId),
            responseBlockTimeMillis = respondedAtMillis,
            updatedAtMillis = updatedAtMillis,
            isProvisional = requestPreannounce,
            verificationDeadlineMillis = requestFetchPendingUntilMillis.takeIf { requestPreannounce },
            protocolPurpose = contactPurpose,
            inviteId = contactInviteId,
            inviteMode = contactInviteMode,
        )
        return upsert(request)
    }

    fun visibleRequests(
        requests: List<ContactRequestEntity>,
        contactEnabled: Boolean = AlneMexRuntimeBuildConfig.contactInviteV2Enabled,
    ): List<ContactRequestEntity> = ContactInviteV2StoredRequestPolicy.visibleRequests(requests, contactEnabled)

    /** The stored request, reloaded, when an action on it is still allowed; else null. */
    suspend fun authoritativeActionRequest(
        request: ContactRequestEntity,
        contactEnabled: Boolean = AlneMexRuntimeBuildConfig.contactInviteV2Enabled,
    ): ContactRequestEntity? =
        ContactInviteV2StoredRequestPolicy.authoritativeActionRequest(request, contactEnabled) { get(it) }

    fun normalizeAddress(address: String): String = address.trim().lowercase(Locale.US)

    fun normalizeNullable(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Commits the stored request of an accepted invite dispatch: the receipt's transaction id,
     * no longer provisional, dated no earlier than its outbox row. Null when the stored request
     * is missing, belongs to another peer or invite, or predates the admission.
     */
    suspend fun finalizeAcceptedChainInvite(
        inviteId: String,
        requestKey: String,
        peerAddress: String,
        outboxTxId: String,
        outboxCreatedAtMillis: Long,
        admissionEpochMillis: Long?,
        acceptedAtMillis: Long,
    ): ContactRequestEntity? {
        val stored = get(requestKey) ?: return null
        if (stored.peerAddress != normalizeAddress(peerAddress) || stored.inviteId?.trim() != inviteId.trim()) return null
        if (admissionEpochMillis != null && outboxCreatedAtMillis < admissionEpochMillis) return null
        return upsert(
            stored.copy(
                requestTxId = outboxTxId,
                requestBlockTimeMillis = maxOf(stored.requestBlockTimeMillis, outboxCreatedAtMillis),
                isProvisional = false,
                verificationDeadlineMillis = null,
                updatedAtMillis = acceptedAtMillis,
            ),
        )
    }

    fun pairKey(requesterAddress: String, targetAddress: String): String =
        ContactRequestPayloadCodec.pairKey(requesterAddress, targetAddress)

    /** The peer's requests as they change, optionally only one direction. */
    fun observeForPeer(peerAddress: String, direction: String? = null): Flow<List<ContactRequestEntity>> {
        val peer = normalizeAddress(peerAddress)
        return dao.observeRequests().map { rows ->
            rows.filter { it.peerAddress.equals(peer, ignoreCase = true) && (direction == null || it.direction == direction) }
        }
    }

    suspend fun peerResetAtMillis(peerAddress: String): Long? =
        AlneMexLocalTruthPolicy.contactRequestPeerResetAt(database, peerAddress)

    /** Clears every request, decision and quarantine of the peer so a new contact starts fresh. */
    suspend fun resetPeerForFreshSetup(peerAddress: String): Int =
        AlneMexLocalTruthPolicy.resetContactRequestDecisionStateForDeletedContact(database, peerAddress)

    suspend fun messagingGateForPeer(peerAddress: String): ContactRequestMessagingGate =
        ContactRequestGatePolicy.evaluate(visibleRequests(listForPeer(peerAddress)))

    suspend fun isNormalMessagingBlocked(peerAddress: String): Boolean =
        messagingGateForPeer(peerAddress).blocksNormalMessaging

    suspend fun shouldQuarantineInboundNormalMessage(peerAddress: String): Boolean =
        messagingGateForPeer(peerAddress).quarantinesInboundMessage

    /** Why a normal message to the peer cannot be sent yet, or null when nothing blocks it. */
    suspend fun contactRequestGateMessage(peerAddress: String): String? =
        when (messagingGateForPeer(peerAddress)) {
            ContactRequestMessagingGate.Allowed, ContactRequestMessagingGate.NoRequest -> null
            ContactRequestMessagingGate.PendingIncoming -> "Bitte zuerst die Kontaktanfrage annehmen."
            ContactRequestMessagingGate.PendingOutgoing -> "Die Kontaktanfrage wurde noch nicht angenommen."
            ContactRequestMessagingGate.Rejected -> "Die Kontaktanfrage wurde abgelehnt."
            ContactRequestMessagingGate.Retracted -> "Die Kontaktanfrage wurde zurueckgezogen."
            ContactRequestMessagingGate.Expired -> "Die Kontaktanfrage ist abgelaufen."
        }

    /** The stored request with its contact-invite v2 marks, by request key. */
    suspend fun getWithInviteV2Provenance(requestKey: String): ContactRequestEntity? = get(requestKey)

    /**
     * ContactInviteV2 when the row carries a v2 mark, ExplicitLegacy when its stored request
     * message is a legacy open or handshake bound to it, else Ambiguous.
     */
    suspend fun storedIngressProvenance(request: ContactRequestEntity?): ContactInviteV2StoredIngressProvenance {
        if (request == null) return ContactInviteV2StoredIngressProvenance.Ambiguous
        if (ContactInviteV2StoredRequestPolicy.isContactInviteV2(request)) return ContactInviteV2StoredIngressProvenance.ContactInviteV2
        val txId = request.requestTxId?.trim()?.takeIf { it.isNotEmpty() } ?: return ContactInviteV2StoredIngressProvenance.Ambiguous
        val payload = database.messageDao().getByTxId(txId)?.payload
        return if (ContactInviteV2StoredRequestPolicy.isBoundExplicitLegacyOpenOrHandshake(request, txId, payload)) {
            ContactInviteV2StoredIngressProvenance.ExplicitLegacy
        } else {
            ContactInviteV2StoredIngressProvenance.Ambiguous
        }
    }

    /** Removes rows bound only to [sourceTxId] whose requester or target differs from the given pair. */
    suspend fun removeMisboundIndexerSourceRows(sourceTxId: String, requesterAddress: String, targetAddress: String): Int =
        dao.listRequests()
            .filter { IndexerContactRequestRemediationPolicy.shouldRemoveMisboundSingleSource(it, sourceTxId, requesterAddress, targetAddress) }
            .sumOf { dao.delete(it.requestKey) }

    fun normalizeEpochMillis(value: Long): Long = value.coerceAtLeast(0L)

    /** The time a row speaks for: its response time, else its request time, else its update time. */
    fun eventMillis(request: ContactRequestEntity): Long =
        maxOf(request.responseBlockTimeMillis ?: 0L, request.requestBlockTimeMillis).takeIf { it > 0L }
            ?: request.updatedAtMillis

    /** True when the peer was reset locally after the time this row speaks for. */
    suspend fun isStaleAgainstPeerReset(request: ContactRequestEntity): Boolean {
        val resetAt = AlneMexLocalTruthPolicy.contactRequestPeerResetAt(database, request.peerAddress) ?: return false
        return eventMillis(request) < resetAt
    }

    /** The local decision recorded for this request, else the one recorded for its peer. */
    suspend fun localDecisionSnapshot(requestKey: String, peerAddress: String): StateSnapshotEntity? =
        database.stateSnapshotDao().get(AlneMexBackupManager.contactRequestDecisionKey(requestKey.trim().lowercase(Locale.US)))
            ?: database.stateSnapshotDao().get(AlneMexBackupManager.contactRequestPeerDecisionKey(normalizeAddress(peerAddress)))

    /** An incoming row replaces the stored one unless it is older or changes nothing. */
    fun shouldApply(current: ContactRequestEntity?, incoming: ContactRequestEntity): Boolean =
        current == null || (current != incoming && eventMillis(incoming) >= eventMillis(current))

    /** Records the row's status as the local decision for the request and for its peer. */
    suspend fun markContactRequestDecision(request: ContactRequestEntity) {
        val requestKey = request.requestKey.trim().lowercase(Locale.US)
        val peer = normalizeAddress(request.peerAddress)
        val json = JSONObject()
            .put("type", "contact_request_decision")
            .put("requestKey", requestKey)
            .put("peerAddress", peer)
            .put("direction", request.direction)
            .put("status", request.status)
            .toString()
        listOf(
            AlneMexBackupManager.contactRequestDecisionKey(requestKey),
            AlneMexBackupManager.contactRequestPeerDecisionKey(peer),
        ).forEach { key ->
            database.stateSnapshotDao().upsert(
                StateSnapshotEntity(key = key, kind = "alnemex/contact-request-decision-v1", json = json, updatedAtMillis = request.updatedAtMillis),
            )
        }
    }

    /**
     * Opens (or refreshes) the pending incoming request of a peer whose contact was deleted
     * locally and who writes again. Returns the stored row.
     */
    suspend fun upsertDeletedContactReactivationRequest(
        peerAddress: String,
        localAddress: String?,
        externalId: String?,
        timestampEpochMillis: Long,
        nowMillis: Long,
    ): ContactRequestEntity? {
        val peer = normalizeAddress(peerAddress)
        if (peer.isEmpty()) return null
        return UpsertDeletedContactReactivationRequest(
            requestKey = "deleted_peer_reactivation:$peer",
            normalizedPeer = peer,
            normalizedTarget = normalizeAddress(localAddress.orEmpty()),
            displayName = null,
            repository = this,
            requestTxId = externalId,
            requestBlockTimeMillis = timestampEpochMillis,
            updatedAtMillis = nowMillis,
        )()
    }

    /**
     * Settles the recorded outgoing sends whose provisional row passed its verification deadline:
     * a send that never reached dispatch gets its previous row and tombstone back, a send whose
     * dispatch started keeps its row without the provisional mark, and records that no longer
     * match their row are dropped.
     */
    suspend fun settleExpiredOutgoingPendingSends(nowMillis: Long): OutgoingContactRequestSendRecoveryResult {
        var restored = 0
        var retained = 0
        var pruned = 0
        val snapshots = database.stateSnapshotDao().listByKind(OutgoingContactRequestSendRecoveryCodec.snapshotKind)
        for (snapshot in snapshots) {
            val recovery = OutgoingContactRequestSendRecoveryCodec.decode(snapshot.json)
            if (recovery == null) {
                database.stateSnapshotDao().delete(snapshot.key)
                pruned += 1
                continue
            }
            val reservation = OutgoingContactRequestSendReservation(
                requestKey = recovery.requestKey,
                requestBlockTimeMillis = recovery.requestBlockTimeMillis,
                sourceEventId = recovery.sourceEventId,
                recoverySnapshotKey = snapshot.key,
            )
            val current = dao.get(recovery.requestKey)
            if (!OutgoingContactRequestSendPersistencePolicy.ownsCurrentProvisional(reservation, current)) {
                database.stateSnapshotDao().delete(snapshot.key)
                pruned += 1
                continue
            }
            val deadline = current?.verificationDeadlineMillis ?: continue
            if (deadline > nowMillis) continue
            when (recovery.phase) {
                OutgoingContactRequestSendPhase.Reserved -> {
                    val previous = recovery.previousRequest
                    if (previous != null) dao.upsert(previous) else dao.delete(recovery.requestKey)
                    recovery.previousTombstone?.let { database.stateSnapshotDao().upsert(it) }
                    restored += 1
                }
                OutgoingContactRequestSendPhase.DispatchStarted -> {
                    OutgoingContactRequestSendPersistencePolicy.retainedAfterUncertainDispatch(reservation, current, nowMillis)
                        ?.let { dao.upsert(it) }
                    retained += 1
                }
            }
            database.stateSnapshotDao().delete(snapshot.key)
        }
        return OutgoingContactRequestSendRecoveryResult(restored, retained, pruned)
    }
}
