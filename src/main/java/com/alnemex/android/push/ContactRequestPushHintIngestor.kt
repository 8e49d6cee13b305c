/*
 * Turns contact-request push notifications into stored contact-request rows for the wallet kept on
 * the device. ingest loads that wallet's address and collects plaintext candidates from the push
 * (contextual payload, hint blob and body). It parses them into typed payloads, drops any that
 * ContactInviteV2IngressGate rejects, and upserts the rest through ContactRequestRepository, with
 * one branch per payload type. JSON that is not a recognised payload, but names a requester and a
 * responder or target, is rewritten as a contact_request_hint_v1 object so it can still be parsed.
 * containsBlockedContactInvite runs the same parsing and gate check without any upsert.
 */
package com.alnemex.android.push

import android.content.Context
import android.util.Log

import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestMessagingGate
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.protocol.ContactInviteV2IngressGate
import com.alnemex.android.protocol.ContactRequestHintPayload
import com.alnemex.android.protocol.ContactRequestOpenPayload
import com.alnemex.android.protocol.ContactRequestPayload
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.ContactRequestQuarantineAckPayload
import com.alnemex.android.protocol.ContactRequestRequestPayload
import com.alnemex.android.protocol.ContactRequestResponsePayload
import com.alnemex.android.protocol.ContactRequestRetractPayload
import com.alnemex.android.protocol.AlneMexPayloadCodec
import com.alnemex.android.wallet.WalletRepository

import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

import org.json.JSONObject

internal object ContactRequestPushHintIngestor {
    private const val tag = "AlneMexRequestPush"

    /**
     * Returns an empty result when no wallet is stored or nothing parses. Otherwise requests holds
     * the rows that were upserted, and changedCount is how many applied payloads left their peer
     * in the PendingIncoming messaging gate.
     */
    suspend fun ingest(context: Context, payload: AlneMexPushPayload): ContactRequestPushHintIngestResult {
        val appContext = context.applicationContext
        val wallet = WalletRepository(appContext).loadStoredWallet()
        // Lowercased and trimmed once here, so every branch below compares payload addresses
        // against this exact form.
        val walletAddress = wallet?.address?.trim()?.lowercase(Locale.US)
            ?: return ContactRequestPushHintIngestResult()
        val observedPayloads = parsePayloads(payload)
        if (observedPayloads.isEmpty()) {
            return ContactRequestPushHintIngestResult()
        }
        val database = AlneMexDatabaseProvider.get(appContext)
        val repository = ContactRequestRepository(database)
        val conversationRepository = ConversationRepository(database)
        var importedIncomingFetches = 0

        // The gate check runs before any write, so a dropped invite never reaches the repository;
        // a null from applyPayload means this wallet is not a party to the request.
        val requestsForLiveFeed = observedPayloads
            .mapNotNull { candidate ->
                if (shouldDropContactInvite(repository, candidate)) {
                    return@mapNotNull null
                }
                val applied = applyPayload(
                    repository = repository,
                    conversationRepository = conversationRepository,
                    payload = candidate,
                    pushPayload = payload,
                    walletAddress = walletAddress,
                ) ?: return@mapNotNull null
                Log.i(tag, "Applied contact request push key=${applied.requestKey} status=${applied.status}")
                // The gate is read after the upsert, so it reflects the row just written. The
                // counter is bumped per applied payload, before the distinctBy below.
                if (
                    repository.messagingGateForPeer(applied.peerAddress) == ContactRequestMessagingGate.PendingIncoming
                ) {
                    importedIncomingFetches += 1
                }
                applied
            }
            .distinctBy { "${it.requestKey.lowercase(Locale.US)}:${it.status.lowercase(Locale.US)}" }

        return ContactRequestPushHintIngestResult(
            changedCount = importedIncomingFetches,
            requests = requestsForLiveFeed,
        )
    }

    /**
     * Maps each payload type to one upsert. In most branches the wallet's role is found by
     * comparing requester and target with walletAddress, and payloads naming neither yield null.
     * Timestamps fall back from the payload's own field, to the push timestamp parsed as a Long,
     * to the current time.
     */
    private suspend fun applyPayload(
        repository: ContactRequestRepository,
        conversationRepository: ConversationRepository,
        payload: ContactRequestPayload,
        pushPayload: AlneMexPushPayload,
        walletAddress: String,
    ): ContactRequestEntity? {
        return when (payload) {
            is ContactRequestOpenPayload -> {
                // If the requester is this wallet, the row is outgoing even when the target is
                // also this wallet, because isIncoming requires !concluded.
                val concluded = payload.requesterAddress == walletAddress
                val isIncoming = payload.targetAddress == walletAddress && !concluded
                val counterpartyAddress = if (isIncoming) {
                    payload.requesterAddress
                } else if (concluded) {
                    payload.targetAddress
                } else {
                    return null
                }
                // For example, a payload with no requestedAtMillis and a push timestamp of "1700"
                // stores 1700; a non-numeric push timestamp falls through to
                // System.currentTimeMillis().
                val resolvedRequestedAt = payload.requestedAtMillis
                    ?: pushPayload.timestamp?.toLongOrNull()
                    ?: System.currentTimeMillis()
                repository.upsert(
                    requestKey = payload.requestKey,
                    requesterAddress = payload.requesterAddress,
                    responderAddress = payload.targetAddress,
                    peerAddress = counterpartyAddress,
                    direction = if (isIncoming) ContactRequestDirection.Incoming else ContactRequestDirection.Outgoing,
                    status = ContactRequestStatus.Pending,
                    requesterDomain = if (isIncoming) payload.requesterDomain else null,
                    requesterDisplayName = if (isIncoming) {
                        // For incoming requests the shown name prefers the display name, then the
                        // domain, then the raw requester address; outgoing rows just use the peer
                        // address.
                        payload.requesterDisplayName ?: payload.requesterDomain ?: counterpartyAddress
                    } else {
                        counterpartyAddress
                    },
                    requesterBio = if (isIncoming) payload.requesterBio else null,
                    requesterTxId = pushPayload.txId,
                    updatedAtMillis = resolvedRequestedAt,
                    initiatorLastSeenAtMillis = resolvedRequestedAt,
                    contactPurpose = payload.purpose,
                    contactInviteId = payload.inviteId,
                    contactInviteMode = payload.inviteMode?.wireValue,
                )
            }

            is ContactRequestRequestPayload -> {
                // A request without a target is addressed to this wallet.
                val targetAddress = payload.targetAddress ?: walletAddress
                val concluded = payload.requesterAddress == walletAddress
                val isIncoming = targetAddress == walletAddress && !concluded
                val counterpartyAddress = if (isIncoming) {
                    payload.requesterAddress
                } else if (concluded) {
                    targetAddress
                } else {
                    return null
                }
                val resolvedRequestedAt = payload.requestedAtMillis
                    ?: pushPayload.timestamp?.toLongOrNull()
                    ?: System.currentTimeMillis()
                repository.upsert(
                    requestKey = payload.requestKey,
                    requesterAddress = payload.requesterAddress,
                    responderAddress = targetAddress,
                    peerAddress = counterpartyAddress,
                    direction = if (isIncoming) ContactRequestDirection.Incoming else ContactRequestDirection.Outgoing,
                    status = ContactRequestStatus.Pending,
                    requesterDomain = if (isIncoming) payload.requesterDomain else null,
                    requesterDisplayName = if (isIncoming) {
                        payload.requesterDisplayName ?: payload.requesterDomain ?: counterpartyAddress
                    } else {
                        counterpartyAddress
                    },
                    requesterBio = if (isIncoming) payload.requesterBio else null,
                    requesterTxId = pushPayload.txId,
                    updatedAtMillis = resolvedRequestedAt,
                    initiatorLastSeenAtMillis = resolvedRequestedAt,
                )
            }

            is ContactRequestResponsePayload -> {
                // A response is kept if this wallet is either side; the peer is whichever side is
                // not the wallet.
                val concluded = payload.requesterAddress == walletAddress
                val confirmed = payload.responderAddress == walletAddress
                val isInvolved = concluded || confirmed
                if (!isInvolved) {
                    return null
                }
                val peerAddress = if (concluded) payload.responderAddress else payload.requesterAddress
                // An unrecognised status discards the response entirely, unlike applyHint, which
                // defaults to Pending.
                val signalStatus = ContactRequestStatus.canonical(payload.status) ?: return null
                val respondedAt = payload.respondedAtMillis ?: pushPayload.timestamp?.toLongOrNull()
                    ?: System.currentTimeMillis()
                repository.upsert(
                    requestKey = payload.requestKey,
                    requesterAddress = payload.requesterAddress,
                    responderAddress = payload.responderAddress,
                    peerAddress = peerAddress,
                    direction = if (concluded) ContactRequestDirection.Outgoing else ContactRequestDirection.Incoming,
                    status = signalStatus,
                    requesterDisplayName = peerAddress,
                    requesterTxId = null,
                    updatedAtMillis = respondedAt,
                    responseTxId = pushPayload.txId,
                    respondedAtMillis = respondedAt,
                    initiatorLastSeenAtMillis = respondedAt,
                )
            }

            is ContactRequestRetractPayload -> {
                val concluded = payload.requesterAddress == walletAddress
                val isIncoming = payload.targetAddress == walletAddress && !concluded
                val counterpartyAddress = if (isIncoming) {
                    payload.requesterAddress
                } else if (concluded) {
                    payload.targetAddress
                } else {
                    return null
                }
                // A retraction records its time as both the update and the response time, with
                // status Retracted.
                val retractedAt = payload.retractedAtMillis ?: pushPayload.timestamp?.toLongOrNull()
                    ?: System.currentTimeMillis()
                repository.upsert(
                    requestKey = payload.requestKey,
                    requesterAddress = payload.requesterAddress,
                    responderAddress = payload.targetAddress,
                    peerAddress = counterpartyAddress,
                    direction = if (isIncoming) ContactRequestDirection.Incoming else ContactRequestDirection.Outgoing,
                    status = ContactRequestStatus.Retracted,
                    requesterDisplayName = counterpartyAddress,
                    updatedAtMillis = retractedAt,
                    responseTxId = pushPayload.txId,
                    respondedAtMillis = retractedAt,
                    initiatorLastSeenAtMillis = retractedAt,
                )
            }

            is ContactRequestQuarantineAckPayload -> {
                val concluded = payload.requesterAddress == walletAddress
                val isIncoming = payload.targetAddress == walletAddress && !concluded
                val counterpartyAddress = if (isIncoming) {
                    payload.requesterAddress
                } else if (concluded) {
                    payload.targetAddress
                } else {
                    return null
                }
                // A quarantine acknowledgement returns the row to Pending and clears the
                // preannounce flag. It prefers the preannounce transaction id over the push's
                // txId.
                val ackedAt = payload.ackedAtMillis ?: pushPayload.timestamp?.toLongOrNull()
                    ?: System.currentTimeMillis()
                repository.upsert(
                    requestKey = payload.requestKey,
                    requesterAddress = payload.requesterAddress,
                    responderAddress = payload.targetAddress,
                    peerAddress = counterpartyAddress,
                    direction = if (isIncoming) ContactRequestDirection.Incoming else ContactRequestDirection.Outgoing,
                    status = ContactRequestStatus.Pending,
                    requesterDisplayName = counterpartyAddress,
                    requesterTxId = payload.preannounceTxId ?: pushPayload.txId,
                    updatedAtMillis = ackedAt,
                    initiatorLastSeenAtMillis = ackedAt,
                    requestPreannounce = false,
                )
            }

            is ContactRequestHintPayload -> applyHint(repository, walletAddress, payload, pushPayload)
        }
    }

    /**
     * Hints arrive with loose fields, so both addresses are trimmed and lowercased here before the
     * comparisons. A missing requester, or missing both target and responder, yields null.
     */
    private suspend fun applyHint(
        repository: ContactRequestRepository,
        walletAddress: String,
        hint: ContactRequestHintPayload,
        pushPayload: AlneMexPushPayload,
    ): ContactRequestEntity? {
        val requester = hint.requesterAddress?.trim()?.lowercase(Locale.US) ?: return null
        val target = (hint.targetAddress ?: hint.responderAddress ?: return null)
            .trim()
            .lowercase(Locale.US)
        val concluded = requester == walletAddress
        // The wallet also counts as the recipient when it matches responderAddress while
        // targetAddress names someone else.
        val confirmed = target == walletAddress || hint.responderAddress?.trim()?.lowercase(Locale.US) == walletAddress
        val isInvolved = concluded || confirmed
        if (!isInvolved) {
            return null
        }
        val peerAddress = if (concluded) target else requester
        // Hints with no usable status are stored as Pending rather than dropped.
        val signalStatus = ContactRequestStatus.canonical(hint.status) ?: ContactRequestStatus.Pending
        // For example, observedAt = 1_000_000 gives requestFetchPendingUntilMillis = 1_900_000.
        val observedAt = hint.observedAtMillis ?: pushPayload.timestamp?.toLongOrNull() ?: System.currentTimeMillis()
        return repository.upsert(
            requestKey = hint.requestKey,
            requesterAddress = requester,
            responderAddress = target,
            peerAddress = peerAddress,
            direction = if (concluded) ContactRequestDirection.Outgoing else ContactRequestDirection.Incoming,
            status = signalStatus,
            requesterDisplayName = peerAddress,
            requesterTxId = pushPayload.txId,
            updatedAtMillis = observedAt,
            initiatorLastSeenAtMillis = observedAt,
            requestPreannounce = true,
            // 15 minutes after the hint was observed.
            requestFetchPendingUntilMillis = observedAt + 900_000L,
        )
    }

    /**
     * When several candidates parse to the same type, key and requester, the first one is kept, so
     * the candidate order set in plaintextCandidates decides which copy wins.
     */
    private fun parsePayloads(payload: AlneMexPushPayload): List<ContactRequestPayload> =
        plaintextCandidates(payload)
            .mapNotNull(ContactRequestPayloadCodec::parse)
            .distinctBy { "${it.type}:${it.requestKey}:${it.requesterAddress}" }

    /**
     * Returns true when at least one parsed payload would be dropped by the invite gate; while the
     * gate reports contacts as enabled, nothing is treated as blocked.
     */
    internal suspend fun containsBlockedContactInvite(context: Context, payload: AlneMexPushPayload): Boolean {
        if (ContactInviteV2IngressGate.contactEnabled()) return false
        val payloads = parsePayloads(payload)
        if (payloads.isEmpty()) return false
        val repository = ContactRequestRepository(AlneMexDatabaseProvider.get(context.applicationContext))
        return payloads.any { shouldDropContactInvite(repository, it) }
    }

    // Push payloads are never trusted; stored provenance is only looked up when the gate asks for it.
    private suspend fun shouldDropContactInvite(
        repository: ContactRequestRepository,
        payload: ContactRequestPayload,
    ): Boolean {
        // Payloads that need no stored provenance are judged on their own contents. The others
        // look up the stored row by the gate's correlation key, and a missing key passes null
        // provenance to the gate.
        if (ContactInviteV2IngressGate.contactEnabled()) return false
        if (!ContactInviteV2IngressGate.requiresStoredProvenanceLookup(payload)) {
            return ContactInviteV2IngressGate.shouldDrop(payload = payload)
        }
        val requestKey = ContactInviteV2IngressGate.correlationRequestKey(payload)
        val storedIngressEntity = if (requestKey != null) {
            repository.getWithInviteV2Provenance(requestKey)
        } else {
            null
        }
        return ContactInviteV2IngressGate.shouldDrop(
            payload = payload,
            storedProvenance = repository.storedIngressProvenance(storedIngressEntity),
        )
    }

    /**
     * Builds the ordered, de-duplicated list of strings that parsePayloads feeds to
     * ContactRequestPayloadCodec; blank sources are skipped, and a hint blob that fails Base64
     * decoding contributes only its raw text.
     */
    private fun plaintextCandidates(payload: AlneMexPushPayload): List<String> {
        val candidates = listOfNotNull(
            payload.contextualPayload?.trim()?.takeIf(String::isNotEmpty),
            // The hint blob may carry base64-encoded plaintext.
            payload.hintBlob?.trim()?.takeIf(String::isNotEmpty)?.let(::decodeHintBlob),
            payload.hintBlob?.trim()?.takeIf(String::isNotEmpty),
            payload.body?.trim()?.takeIf(String::isNotEmpty),
        )
        // Each candidate is tried as given and after AlneMexPayloadCodec decoding, and any JSON form
        // also yields a synthesized hint. distinct() keeps this order, so contextual payload text
        // comes before hint blob text, which comes before the body.
        return candidates
            .flatMap { candidate ->
                val decoded = AlneMexPayloadCodec.decodeIfNeeded(candidate)
                // The decoded form is listed before the raw form, and when decoding leaves the
                // text unchanged, distinct() removes the repeat.
                listOf(decoded, candidate).flatMap { item ->
                    val parsed = runCatching { JSONObject(item) }.getOrNull()
                    // The synthesized hint is added only for text that parses as a JSON object;
                    // other strings pass through unchanged.
                    val sanitized = parsed?.let(::fallbackHintPayload)
                    listOf(item) + listOfNotNull(sanitized)
                }
            }
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
    }

    /**
     * Returns null when the JSON already parses as a contact-request payload, so no duplicate hint
     * is produced. It also returns null without a requester, or when both responder and target are
     * absent. Each field is read from its camelCase or snake_case key, and absent or blank values
     * are left out.
     */
    private fun fallbackHintPayload(json: JSONObject): String? {
        if (ContactRequestPayloadCodec.parse(json.toString()) != null) {
            return null
        }
        val requester = json.firstNonBlank("requesterAddress", "requester_address") ?: return null
        val responder = json.firstNonBlank("responderAddress", "responder_address")
        val target = json.firstNonBlank("targetAddress", "target_address")
        if (responder == null && target == null) {
            return null
        }
        val result = JSONObject()
            .put("type", "contact_request_hint_v1")
            .putOptionalString("requestKey", json.firstNonBlank("requestKey", "request_key"))
            .put("requesterAddress", requester)
            .putOptionalString("responderAddress", responder)
            .putOptionalString("targetAddress", target)
            .putOptionalString("senderAddress", json.firstNonBlank("senderAddress", "sender_address", "sender"))
            .putOptionalString("senderHintId", json.firstNonBlank("senderHintId", "sender_hint_id"))
            .putOptionalString("status", json.firstNonBlank("status"))
            .putOptionalLong(
                "observedAt",
                json.firstLong("timestamp", "observedAt", "observed_at", "updatedAt", "updated_at"),
            )
        return result.toString()
    }

    private fun conversationIdForAddress(address: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(address.trim().lowercase(Locale.US).toByteArray(Charsets.UTF_8))
        val hex = bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
        return "peer_${hex.take(24)}"
    }

    /**
     * Keys are tried in order, and a key whose trimmed value is empty moves on to the next key.
     */
    private fun JSONObject.firstNonBlank(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key ->
            optString(key).trim().takeIf { it.isNotEmpty() }
        }

    /**
     * Blank or null values are omitted, so the parser never sees an empty field it might treat as
     * present.
     */
    private fun JSONObject.putOptionalString(name: String, value: String?): JSONObject {
        if (!value.isNullOrBlank()) {
            put(name, value)
        }
        return this
    }

    /**
     * Zero and negative values are omitted along with null.
     */
    private fun JSONObject.putOptionalLong(name: String, value: Long?): JSONObject {
        if (value != null && value > 0L) {
            put(name, value)
        }
        return this
    }

    /**
     * has() guards absent keys; optLong returns 0 for non-numeric values, which the > 0 filter
     * then skips.
     */
    private fun JSONObject.firstLong(vararg keys: String): Long? =
        keys.firstNotNullOfOrNull { key ->
            if (!has(key)) null else optLong(key).takeIf { it > 0L }
        }

    /**
     * Adds the missing padding, then tries the standard Base64 alphabet before the URL-safe one;
     * if both fail, it returns null.
     */
    private fun decodeHintBlob(value: String): String? {
        // For example, a 10-character value gets (4 - 2) % 4 = 2 '=' characters, while a
        // 12-character value gets (4 - 0) % 4 = 0.
        val padded = value + "=".repeat((4 - value.length % 4) % 4)
        return runCatching {
            String(Base64.getDecoder().decode(padded), Charsets.UTF_8)
        }.getOrElse {
            runCatching {
                String(Base64.getUrlDecoder().decode(padded), Charsets.UTF_8)
            }.getOrNull()
        }
    }
}
