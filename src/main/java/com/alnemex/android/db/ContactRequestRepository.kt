package com.alnemex.android.db

import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.protocol.ContactInviteV2StoredRequestPolicy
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
     * The push-hint form of upsert: builds the row from its parts. Values the call leaves null
     * keep the stored row's, and the request time stays the first one seen. A preannounced request
     * is stored provisional until requestFetchPendingUntilMillis. A blank key stores nothing.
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
        initiatorLastSeenAtMillis: Long,
        contactPurpose: String? = null,
        contactInviteId: String? = null,
        contactInviteMode: String? = null,
        requestPreannounce: Boolean = false,
        requestFetchPendingUntilMillis: Long? = null,
    ): ContactRequestEntity? {
        val key = requestKey?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val existing = get(key)
        return upsert(
            ContactRequestEntity(
                requestKey = key,
                peerAddress = peerAddress,
                requesterAddress = normalizeAddress(requesterAddress),
                targetAddress = normalizeAddress(responderAddress),
                knsDomain = requesterDomain ?: existing?.knsDomain,
                displayName = existing?.displayName?.takeIf { requesterDisplayName == peerAddress } ?: requesterDisplayName,
                bio = requesterBio ?: existing?.bio,
                direction = direction.value,
                status = status.value,
                requestTxId = requesterTxId ?: existing?.requestTxId,
                requestBlockTimeMillis = existing?.requestBlockTimeMillis ?: initiatorLastSeenAtMillis,
                responseTxId = responseTxId ?: existing?.responseTxId,
                responseBlockTimeMillis = respondedAtMillis ?: existing?.responseBlockTimeMillis,
                updatedAtMillis = updatedAtMillis,
                isProvisional = requestPreannounce,
                verificationDeadlineMillis = requestFetchPendingUntilMillis.takeIf { requestPreannounce },
                protocolPurpose = contactPurpose ?: existing?.protocolPurpose,
                inviteId = contactInviteId ?: existing?.inviteId,
                inviteMode = contactInviteMode ?: existing?.inviteMode,
            ),
        )
    }
}
