package com.alnemex.android.db

import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.protocol.ContactInviteV2StoredRequestPolicy
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import java.util.Locale

/**
 * Contact requests as the app reads and writes them: keys and peer addresses are stored trimmed and
 * lowercased, and contact-invite v2 rows follow ContactInviteV2StoredRequestPolicy.
 */
class ContactRequestRepository(internal val database: AlneMexDatabase) {
    private val dao get() = database.contactRequestDao()

    suspend fun get(requestKey: String): ContactRequestEntity? = dao.get(requestKey.trim().lowercase(Locale.US))

    suspend fun listForPeer(peerAddress: String): List<ContactRequestEntity> = dao.listForPeer(normalizeAddress(peerAddress))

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
     * Deletes the rows that carry [sourceTxId] as request or response but are keyed to another
     * requester/target pair; returns how many were deleted.
     */
    suspend fun removeMisboundIndexerSourceRows(sourceTxId: String, requesterAddress: String, targetAddress: String): Int {
        val txId = sourceTxId.trim().lowercase(Locale.US)
        val key = ContactRequestPayloadCodec.pairKey(requesterAddress, targetAddress)
        return dao.listRequests().filter { row ->
            row.requestKey != key && (row.requestTxId?.trim()?.lowercase(Locale.US) == txId ||
                row.responseTxId?.trim()?.lowercase(Locale.US) == txId)
        }.sumOf { dao.delete(it.requestKey) }
    }

    /** The gate that the newest visible request row for this peer puts on normal messaging. */
    suspend fun messagingGateForPeer(peerAddress: String): ContactRequestMessagingGate {
        val latest = visibleRequests(listForPeer(peerAddress)).maxByOrNull { it.updatedAtMillis }
            ?: return ContactRequestMessagingGate.NoRequest
        return when (ContactRequestStatus.canonical(latest.status)) {
            ContactRequestStatus.Accepted -> ContactRequestMessagingGate.Allowed
            ContactRequestStatus.Pending ->
                if (ContactRequestDirection.canonical(latest.direction) == ContactRequestDirection.Outgoing) {
                    ContactRequestMessagingGate.PendingOutgoing
                } else {
                    ContactRequestMessagingGate.PendingIncoming
                }
            ContactRequestStatus.Rejected -> ContactRequestMessagingGate.Rejected
            ContactRequestStatus.Retracted -> ContactRequestMessagingGate.Retracted
            ContactRequestStatus.Expired -> ContactRequestMessagingGate.Expired
            null -> ContactRequestMessagingGate.NoRequest
        }
    }

    suspend fun isNormalMessagingBlocked(peerAddress: String): Boolean =
        messagingGateForPeer(peerAddress).blocksNormalMessaging

    suspend fun shouldQuarantineInboundNormalMessage(peerAddress: String): Boolean =
        messagingGateForPeer(peerAddress).quarantinesInboundMessage

    /** The reason a normal send to this peer is held back by its contact request, or null. */
    suspend fun contactRequestGateMessage(peerAddress: String): String? =
        when (messagingGateForPeer(peerAddress)) {
            ContactRequestMessagingGate.Allowed, ContactRequestMessagingGate.NoRequest -> null
            ContactRequestMessagingGate.PendingOutgoing -> "Kontaktanfrage wurde noch nicht angenommen."
            ContactRequestMessagingGate.PendingIncoming -> "Bitte nimm zuerst die Kontaktanfrage an."
            ContactRequestMessagingGate.Rejected -> "Kontaktanfrage wurde abgelehnt."
            ContactRequestMessagingGate.Retracted -> "Kontaktanfrage wurde zurueckgezogen."
            ContactRequestMessagingGate.Expired -> "Kontaktanfrage ist abgelaufen."
        }

    suspend fun peerResetAtMillis(peerAddress: String): Long? =
        AlneMexLocalTruthPolicy.contactRequestPeerResetAt(database, peerAddress)
}
