/*
 * Keeps the device-local bookkeeping for avatar exchanges with peers in one private
 * SharedPreferences file, with one key family per concern. The families are outbound pending
 * requests with a tuple index, inbound request records with cached responses, owner-response
 * dispatch claims, upload leases, retry-after times, upload rate windows, capability advertisement
 * times and post-ack hint claims. Every key is built from a hashed wallet scope tag and hashed
 * identifiers, and prune drops expired entries by reading each family's expiry. Methods of the
 * claim and release kind are compare-and-set pairs: a claim stamps a value and returns it, and the
 * release removes the record only if that stamp is still there.
 */
package com.alnemex.android.profile

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.protocol.AlneMexGroupsV2CanonicalJson
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class ProfileAvatarV2TransportStateStore(context: Context) {
    companion object {
        /**
         * File name for the preferences; clearAll wipes everything stored under it.
         */
        const val preferencesName = "alnemex_profile_avatar_v2_transport_device"
        const val maximumPendingRequests = 512
        const val maximumProcessedRequests = 1024
        /**
         * Cap on a cached inbound response, measured in UTF-8 bytes (8,192), enforced in
         * cacheInboundResponse.
         */
        const val maximumResponsePayloadBytes = 8 * 1024
        /**
         * At most three upload-generating requests per requester inside one rolling window.
         */
        const val maximumUploadGeneratingRequestsPerWindow = 3
        const val maximumUploadRateKeys = 2_048
        /**
         * Rolling window of one hour (3,600,000 ms), also used as the lifetime of an upload-rate
         * entry.
         */
        const val uploadRateWindowMillis = 60 * 60 * 1_000L
        /**
         * Thirty days (2,592,000,000 ms) between re-advertisements of a capability to the same
         * peer and instance.
         */
        const val minimumCapabilityRefreshMillis =
            30L * 24 * 60 * 60 * 1_000L
        /**
         * A stored advertisement time more than ten minutes (600,000 ms) ahead of now is treated
         * as invalid, which forces a new advertisement.
         */
        const val maximumCapabilityAdvertisementFutureSkewMillis =
            10L * 60 * 1_000L
        /**
         * A post-ack hint for the same key is claimed at most once per thirty days; prune uses the
         * same span to expire hint entries.
         */
        const val postAckHintDedupMillis = 30L * 24 * 60 * 60 * 1_000L
        /**
         * Minimum gap between two replays of one cached inbound response; taken from the first
         * retry backoff step of ProfileAvatarV2RetryStore.
         */
        val minimumInboundResponseReplayIntervalMillis =
            ProfileAvatarV2RetryStore.retryBackoffMillis.first()
        const val maximumOwnerResponseSemanticEntriesPerWallet = 512
        /**
         * Lifetime of an owner-response dispatch claim: expires_at_millis must equal
         * claimed_at_millis plus this interval, and decode checks that equality.
         */
        val minimumOwnerResponseSemanticIntervalMillis =
            ProfileAvatarV2RetryStore.retryBackoffMillis.first()
        /**
         * Request ids longer than this in UTF-8 bytes are rejected before they are hashed into a
         * dispatch claim.
         */
        private const val maximumSemanticRequestIdBytes = 256
        private const val ownerResponseSemanticSchemaVersion = 1
        private const val ownerResponseSemanticPrefix =
            "owner-response-semantic:"
        /**
         * JSON field inside a seen: record that holds the time of the last claimed replay attempt.
         */
        private const val responseAttemptAtMillisKey = "response_attempt_at_millis"
        /**
         * Exact field set a dispatch ledger entry must have; an entry with an extra or missing
         * field fails to decode.
         */
        private val ownerResponseSemanticLedgerFields =
            setOf(
                "schema_version",
                "wallet_scope_tag",
                "peer_address_hash",
                "owner_material_fingerprint",
                "request_id_hash",
                "claimed_at_millis",
                "expires_at_millis",
            )
        /**
         * Matches the 32 lowercase hex characters produced by scopeTag.
         */
        private val walletScopeTagPattern = Regex("^[0-9a-f]{32}$")
        /**
         * Shared by all instances; guards pending requests, dispatch claims, capability marks,
         * clearPeer, clearAll and prune.
         */
        private val outboundPendingAuthorityLock = Any()
    }

    private val preferences =
        context.applicationContext.getSharedPreferences(
            preferencesName,
            Context.MODE_PRIVATE,
        )

    /**
     * Returns null when the same request tuple is already pending or 512 pending entries exist;
     * otherwise it writes the pending record and its tuple index in one commit and throws if that
     * commit fails.
     */
    fun createPendingRequest(
        walletScope: String,
        stablePeerAddress: String,
        ownerAddress: String,
        requesterAddress: String,
        desiredRevisionCounter: Long?,
        desiredRevisionId: String?,
        nowMillis: Long,
        expiresAtMillis: Long,
    ): PendingAvatarRequest? = synchronized(outboundPendingAuthorityLock) {
        // Prune first so that expired pending entries and their tuple index keys do not block a
        // new request or count toward the cap.
        prune(nowMillis)
        // The tuple joins scope, peer, owner, revision counter and revision id with NUL
        // separators; a null counter or id becomes an empty field, and the requester is not part
        // of it, so two requesters asking for the same revision share one tuple.
        val tupleHash =
            sha256(
                listOf(
                    walletScope,
                    stablePeerAddress,
                    ownerAddress,
                    desiredRevisionCounter?.toString().orEmpty(),
                    desiredRevisionId.orEmpty(),
                ).joinToString(separator = "\u0000"),
            )
        val tupleKey = "tuple:$tupleHash"
        // A tuple key that is still present means a request for this exact tuple is pending, so no
        // second one is created.
        preferences.getString(tupleKey, null)?.let { return null }
        // The cap counts pending entries of every wallet scope, not only this one.
        if (preferences.all.keys.count { it.startsWith("pending:") } >= maximumPendingRequests) {
            return null
        }

        val request =
            PendingAvatarRequest(
                requestId = "avreq_${ProfileAvatarV2Codec.newOpaque128BitId()}",
                stablePeerAddress = stablePeerAddress.normalizedAddress(),
                ownerAddress = ownerAddress.normalizedAddress(),
                requesterAddress = requesterAddress.normalizedAddress(),
                expiresAtMillis = expiresAtMillis,
            )
        // The stored copy keeps the scope tag so that pendingRequest can check the scope it is
        // read under, and keeps the tuple hash so that removal and prune can delete the matching
        // tuple key.
        val payload =
            JSONObject()
                .put("wallet_scope_tag", scopeTag(walletScope))
                .put("stable_peer_address", request.stablePeerAddress)
                .put("owner_address", request.ownerAddress)
                .put("requester_address", request.requesterAddress)
                .put("expires_at_millis", expiresAtMillis)
                .put("tuple_hash", tupleHash)
        // The pending record and the tuple index go in the same editor commit, so the two keys are
        // written together.
        check(
            preferences
                .edit()
                .putString(pendingKey(walletScope, request.requestId), payload.toString())
                .putString(tupleKey, request.requestId)
                .commit(),
        )
        return request
    }

    /**
     * Reads a pending request back; a missing, unparsable or wrong-scope record gives null, and so
     * does an expired one, but nothing is deleted here.
     */
    fun pendingRequest(
        walletScope: String,
        requestId: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): PendingAvatarRequest? {
        val raw = preferences.getString(pendingKey(walletScope, requestId), null) ?: return null
        val payload = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val request =
            runCatching {
                require(payload.getString("wallet_scope_tag") == scopeTag(walletScope))
                PendingAvatarRequest(
                    requestId = requestId,
                    stablePeerAddress = payload.getString("stable_peer_address"),
                    ownerAddress = payload.getString("owner_address"),
                    requesterAddress = payload.getString("requester_address"),
                    expiresAtMillis = payload.getLong("expires_at_millis"),
                )
            }.getOrNull() ?: return null
        // Expiry is strict: a request whose expiry equals nowMillis is already treated as gone,
        // and a non-positive nowMillis never returns a request.
        return request.takeIf { nowMillis > 0 && it.expiresAtMillis > nowMillis }
    }

    /**
     * Read-only check for an inbound request; it writes nothing and does not prune.
     */
    @Synchronized
    fun canAcceptInboundRequest(
        walletScope: String,
        peerAddress: String,
        requestId: String,
        requestFingerprint: String,
        nowMillis: Long,
    ): Boolean {
        if (nowMillis <= 0 || !sha256HexPattern.matches(requestFingerprint)) return false
        val key = processedRequestKey(walletScope, peerAddress, requestId)
        // A known request is accepted only with the same fingerprint and an unexpired record; for
        // an unknown request, the unexpired seen: records that hold JSON are counted against the
        // 1,024 cap.
        return when (val existing = preferences.all[key]) {
            is String -> {
                val payload = runCatching { JSONObject(existing) }.getOrNull() ?: return false
                payload.optString("request_fingerprint") == requestFingerprint &&
                    payload.optLong("expires_at_millis", 0L) > nowMillis
            }
            else -> preferences.all.entries.count { (storedKey, value) ->
                storedKey.startsWith("seen:") &&
                    value is String &&
                    runCatching {
                        JSONObject(value).optLong("expires_at_millis", 0L) >
                            nowMillis
                    }.getOrDefault(false)
            } < maximumProcessedRequests
        }
    }

    /**
     * Deletes a pending request together with its tuple index key, which lets createPendingRequest
     * accept the same tuple again.
     */
    fun removePendingRequest(
        walletScope: String,
        requestId: String,
    ): Unit = synchronized(outboundPendingAuthorityLock) {
        val requestKey = pendingKey(walletScope, requestId)
        // If the record is missing or its JSON lacks tuple_hash, only the pending key is removed.
        val tupleHash =
            preferences.getString(requestKey, null)?.let {
                runCatching { JSONObject(it).getString("tuple_hash") }.getOrNull()
            }
        val editor = preferences.edit().remove(requestKey)
        if (tupleHash != null) editor.remove("tuple:$tupleHash")
        editor.commit()
    }

    /**
     * Decides what to do with an inbound request: New for a first sighting or a recorded request
     * that has no cached response, Replay for a cached response, and Rejected for a fingerprint
     * mismatch, a bad record, a full table or a failed write.
     */
    @Synchronized
    fun beginInboundRequest(
        walletScope: String,
        peerAddress: String,
        requestId: String,
        requestFingerprint: String,
        expiresAtMillis: Long,
        nowMillis: Long,
    ): InboundAvatarRequestDisposition {
        // Pruning first removes expired seen: records, so the cap check below counts only live
        // ones.
        prune(nowMillis)
        val key = processedRequestKey(walletScope, peerAddress, requestId)
        return when (val existing = preferences.all[key]) {
            is String -> {
                val payload =
                    runCatching { JSONObject(existing) }.getOrNull()
                        ?: return InboundAvatarRequestDisposition.Rejected
                if (payload.optString("request_fingerprint") != requestFingerprint) {
                    return InboundAvatarRequestDisposition.Rejected
                }
                // optString returns an empty string when the field is absent, so an empty value
                // means no response has been cached yet.
                val responsePayload = payload.optString("response_payload")
                if (responsePayload.isNotEmpty()) {
                    val ownerFingerprint =
                        payload.optString("owner_material_fingerprint")
                    // A cached response is only replayed with a well-formed owner fingerprint next
                    // to it; without one the request is rejected rather than answered.
                    if (!sha256HexPattern.matches(ownerFingerprint)) {
                        return InboundAvatarRequestDisposition.Rejected
                    }
                    InboundAvatarRequestDisposition.Replay(
                        responsePayload,
                        ownerFingerprint,
                    )
                } else {
                    InboundAvatarRequestDisposition.New
                }
            }
            else -> {
                // Unlike canAcceptInboundRequest, this counts every seen: key regardless of its
                // value type.
                if (
                    preferences.all.keys.count { it.startsWith("seen:") } >=
                    maximumProcessedRequests
                ) {
                    InboundAvatarRequestDisposition.Rejected
                } else {
                    // The new record holds only the fingerprint and expiry; cacheInboundResponse
                    // adds the response fields to it later.
                    val payload =
                        JSONObject()
                            .put("request_fingerprint", requestFingerprint)
                            .put("expires_at_millis", expiresAtMillis)
                    if (preferences.edit().putString(key, payload.toString()).commit()) {
                        InboundAvatarRequestDisposition.New
                    } else {
                        InboundAvatarRequestDisposition.Rejected
                    }
                }
            }
        }
    }

    /**
     * Attaches a generated response to a record that beginInboundRequest created; it fails without
     * that record, on a fingerprint mismatch, on an oversized payload or on a malformed owner
     * fingerprint.
     */
    @Synchronized
    fun cacheInboundResponse(
        walletScope: String,
        peerAddress: String,
        requestId: String,
        requestFingerprint: String,
        responsePayload: String,
        ownerMaterialFingerprint: String,
        expiresAtMillis: Long,
    ): Boolean {
        if (responsePayload.toByteArray(Charsets.UTF_8).size > maximumResponsePayloadBytes) {
            return false
        }
        if (!sha256HexPattern.matches(ownerMaterialFingerprint)) return false
        val key = processedRequestKey(walletScope, peerAddress, requestId)
        val existing = preferences.all[key] as? String ?: return false
        val payload = runCatching { JSONObject(existing) }.getOrNull() ?: return false
        if (payload.optString("request_fingerprint") != requestFingerprint) return false
        // The expiry is replaced with the response's own expiry, so the record, and the replay it
        // allows, now lives as long as the response.
        val stored =
            payload
                .put("response_payload", responsePayload)
                .put("owner_material_fingerprint", ownerMaterialFingerprint)
                .put("expires_at_millis", expiresAtMillis)
        return preferences.edit().putString(key, stored.toString()).commit()
    }

    /**
     * Reserves one replay send of a cached response; on success the attempt time is stored, and
     * the caller passes that same nowMillis to releaseInboundResponseReplayAttempt if the send
     * does not go out.
     */
    @Synchronized
    fun claimInboundResponseReplayAttempt(
        walletScope: String,
        peerAddress: String,
        requestId: String,
        requestFingerprint: String,
        nowMillis: Long,
    ): Boolean {
        if (nowMillis <= 0 || !sha256HexPattern.matches(requestFingerprint)) return false
        val key = processedRequestKey(walletScope, peerAddress, requestId)
        val existing = preferences.all[key] as? String ?: return false
        val payload = runCatching { JSONObject(existing) }.getOrNull() ?: return false
        if (payload.optString("request_fingerprint") != requestFingerprint) return false
        if (payload.optString("response_payload").isEmpty()) return false
        if (payload.optLong("expires_at_millis", 0L) <= nowMillis) return false
        val lastAttemptAtMillis = payload.optLong(responseAttemptAtMillisKey, 0L)
        // Reject future-dated attempts and attempts still inside the replay interval.
        if (
            lastAttemptAtMillis > nowMillis ||
            (
                lastAttemptAtMillis > 0L &&
                    nowMillis - lastAttemptAtMillis <
                    minimumInboundResponseReplayIntervalMillis
            )
        ) {
            return false
        }
        payload.put(responseAttemptAtMillisKey, nowMillis)
        return preferences.edit().putString(key, payload.toString()).commit()
    }

    /**
     * Compare-and-delete of the attempt stamp: it is removed only when it still equals the value
     * the caller claimed, so a newer claim's stamp survives.
     */
    @Synchronized
    fun releaseInboundResponseReplayAttempt(
        walletScope: String,
        peerAddress: String,
        requestId: String,
        requestFingerprint: String,
        expectedAttemptAtMillis: Long,
    ): Boolean {
        if (expectedAttemptAtMillis <= 0) return false
        val key = processedRequestKey(walletScope, peerAddress, requestId)
        val existing = preferences.all[key] as? String ?: return false
        val payload = runCatching { JSONObject(existing) }.getOrNull() ?: return false
        if (
            payload.optString("request_fingerprint") != requestFingerprint ||
            payload.optLong(responseAttemptAtMillisKey, 0L) != expectedAttemptAtMillis
        ) {
            return false
        }
        payload.remove(responseAttemptAtMillisKey)
        return preferences.edit().putString(key, payload.toString()).commit()
    }

    /**
     * Drops a cached response so it can be generated again, but only if every stored response
     * field still equals what the caller last read; any concurrent change makes it return false.
     */
    @Synchronized
    fun invalidateCachedInboundResponseForRegeneration(
        walletScope: String,
        peerAddress: String,
        requestId: String,
        requestFingerprint: String,
        expectedResponsePayload: String,
        expectedOwnerMaterialFingerprint: String,
        expectedExpiresAtMillis: Long,
        nowMillis: Long,
    ): Boolean {
        // An expected expiry at or before nowMillis is refused, so an expired record is never
        // revived this way.
        if (nowMillis <= 0 || expectedExpiresAtMillis <= nowMillis) return false
        val key = processedRequestKey(walletScope, peerAddress, requestId)
        val existing = preferences.all[key] as? String ?: return false
        val payload = runCatching { JSONObject(existing) }.getOrNull() ?: return false
        if (
            payload.optString("request_fingerprint") != requestFingerprint ||
            payload.optString("response_payload") != expectedResponsePayload ||
            payload.optString("owner_material_fingerprint") !=
            expectedOwnerMaterialFingerprint ||
            payload.optLong("expires_at_millis", -1L) != expectedExpiresAtMillis
        ) {
            return false
        }
        // The fingerprint and expiry stay in place, so the next beginInboundRequest for this
        // request returns New instead of Replay.
        payload.remove("response_payload")
        payload.remove("owner_material_fingerprint")
        payload.remove(responseAttemptAtMillisKey)
        return preferences.edit().putString(key, payload.toString()).commit()
    }

    /**
     * Allows at most one owner response to a peer per interval for the same owner material; it
     * returns Suppressed with the time the current claim ends, Claimed with the data needed to
     * release it, or Rejected.
     */
    fun claimOwnerResponseSemanticDispatch(
        walletScope: String,
        authenticatedPeerAddress: String,
        requestId: String,
        ownerMaterialFingerprint: String,
        nowMillis: Long,
    ): OwnerAvatarResponseSemanticDisposition = synchronized(
        outboundPendingAuthorityLock,
    ) {
        val normalizedWallet = walletScope.normalizedAddress()
        val normalizedPeer = authenticatedPeerAddress.normalizedAddress()
        // The upper bound on nowMillis keeps nowMillis plus the interval from overflowing, so the
        // stored expiry is an exact sum, as decode requires.
        if (
            nowMillis <= 0 ||
            nowMillis > Long.MAX_VALUE -
            minimumOwnerResponseSemanticIntervalMillis ||
            normalizedWallet.isEmpty() ||
            normalizedPeer.isEmpty() ||
            requestId.isEmpty()
        ) {
            return OwnerAvatarResponseSemanticDisposition.Rejected
        }
        if (requestId.toByteArray(Charsets.UTF_8).size > maximumSemanticRequestIdBytes) {
            return OwnerAvatarResponseSemanticDisposition.Rejected
        }
        if (!sha256HexPattern.matches(ownerMaterialFingerprint)) {
            return OwnerAvatarResponseSemanticDisposition.Rejected
        }
        // The whole ledger is checked first: one undecodable entry, a claim dated in the future or
        // a wallet over its cap blocks every new claim.
        if (!validateAndPruneOwnerResponseSemanticLedgerLocked(nowMillis)) {
            return OwnerAvatarResponseSemanticDisposition.Rejected
        }
        val walletScopeTag = scopeTag(normalizedWallet)
        val peerAddressHash = sha256(normalizedPeer)
        // One ledger key per wallet and peer pair; a new claim with different owner material, or
        // after expiry, overwrites the old entry.
        val key = ownerResponseSemanticKey(walletScopeTag, peerAddressHash)
        val existing = preferences.all[key]
        if (existing != null) {
            // An existing entry that fails to decode rejects the claim rather than being
            // overwritten.
            val entry =
                decodeOwnerResponseSemanticEntry(key, existing)
                    ?: return OwnerAvatarResponseSemanticDisposition.Rejected
            // The same owner material inside the interval is suppressed; a different fingerprint
            // falls through and replaces the entry.
            if (
                entry.ownerMaterialFingerprint == ownerMaterialFingerprint &&
                nowMillis < entry.expiresAtMillis
            ) {
                return OwnerAvatarResponseSemanticDisposition.Suppressed(
                    entry.expiresAtMillis,
                )
            }
        } else {
            // New ledger entries are capped per wallet.
            val retainedForWallet =
                preferences.all.keys.count {
                    it.startsWith("$ownerResponseSemanticPrefix$walletScopeTag:")
                }
            if (retainedForWallet >= maximumOwnerResponseSemanticEntriesPerWallet) {
                return OwnerAvatarResponseSemanticDisposition.Rejected
            }
        }
        val requestIdHash = sha256(requestId)
        // Example: with an interval I, a claim at 1,000 stores an expiry of 1,000 + I, and the
        // same material is suppressed until that time.
        val expiresAtMillis =
            safeAddMillis(nowMillis, minimumOwnerResponseSemanticIntervalMillis)
        val payload =
            JSONObject()
                .put("schema_version", ownerResponseSemanticSchemaVersion)
                .put("wallet_scope_tag", walletScopeTag)
                .put("peer_address_hash", peerAddressHash)
                .put("owner_material_fingerprint", ownerMaterialFingerprint)
                .put("request_id_hash", requestIdHash)
                .put("claimed_at_millis", nowMillis)
                .put("expires_at_millis", expiresAtMillis)
        return if (preferences.edit().putString(key, payload.toString()).commit()) {
            OwnerAvatarResponseSemanticDisposition.Claimed(
                ownerMaterialFingerprint = ownerMaterialFingerprint,
                requestIdHash = requestIdHash,
                claimedAtMillis = nowMillis,
            )
        } else {
            OwnerAvatarResponseSemanticDisposition.Rejected
        }
    }

    /**
     * Undoes a claim only if the stored entry still carries the claim's fingerprint, request hash
     * and claim time; a newer claim for the pair is left in place.
     */
    fun releaseOwnerResponseSemanticDispatch(
        walletScope: String,
        authenticatedPeerAddress: String,
        requestId: String,
        claim: OwnerAvatarResponseSemanticDisposition.Claimed,
    ): Boolean = synchronized(outboundPendingAuthorityLock) {
        val normalizedWallet = walletScope.normalizedAddress()
        val normalizedPeer = authenticatedPeerAddress.normalizedAddress()
        // The request id must hash to the value recorded in the claim, so a claim cannot be
        // released under a different request.
        if (
            normalizedWallet.isEmpty() ||
            normalizedPeer.isEmpty() ||
            sha256(requestId) != claim.requestIdHash
        ) {
            return false
        }
        val key =
            ownerResponseSemanticKey(
                scopeTag(normalizedWallet),
                sha256(normalizedPeer),
            )
        val entry =
            decodeOwnerResponseSemanticEntry(key, preferences.all[key])
                ?: return false
        if (
            entry.ownerMaterialFingerprint != claim.ownerMaterialFingerprint ||
            entry.requestIdHash != claim.requestIdHash ||
            entry.claimedAtMillis != claim.claimedAtMillis
        ) {
            return false
        }
        return preferences.edit().remove(key).commit()
    }

    /**
     * Returns the canonical JSON of a stored media reference, but only if the lease has at least
     * one more day (86,400,000 ms) to run; any missing or malformed field gives null.
     */
    fun validUploadLease(
        walletScope: String,
        revisionId: String,
        nowMillis: Long,
    ): String? {
        val raw = preferences.getString(leaseKey(walletScope, revisionId), null) ?: return null
        return runCatching {
            val payload = JSONObject(raw)
            require(
                payload.getLong("expires_at_millis") >=
                    safeAddMillis(nowMillis, 86_400_000L),
            )
            AlneMexGroupsV2CanonicalJson.encode(payload.getJSONObject("media_reference"))
        }.getOrNull()
    }

    /**
     * Stores or overwrites the lease for this revision; it throws if the canonical payload is not
     * a JSON object or the commit fails.
     */
    fun saveUploadLease(
        walletScope: String,
        revisionId: String,
        reference: ValidatedProfileAvatarV2MediaReference,
    ) {
        val payload =
            JSONObject()
                .put("expires_at_millis", reference.expiresAtMillis)
                .put("media_reference", JSONObject(reference.canonicalPayload))
        check(
            preferences
                .edit()
                .putString(leaseKey(walletScope, revisionId), payload.toString())
                .commit(),
        )
    }

    /**
     * Stores an absolute retry-after time for the peer; the key hashes the peer address as given,
     * which clearPeer matches through its raw-address hash.
     */
    fun rememberRetryAfter(
        walletScope: String,
        peerAddress: String,
        retryAfterMillis: Long,
    ) {
        check(
            preferences
                .edit()
                .putLong(
                    "retry:${scopeTag(walletScope)}:${sha256(peerAddress)}",
                    retryAfterMillis,
                )
                .commit(),
        )
    }

    /**
     * Returns the stored time only while it is still in the future; once reached, a positive
     * stored value is removed asynchronously and null is returned.
     */
    fun activeRetryAfter(
        walletScope: String,
        peerAddress: String,
        nowMillis: Long,
    ): Long? {
        val key = "retry:${scopeTag(walletScope)}:${sha256(peerAddress)}"
        val value = preferences.getLong(key, 0L)
        if (value <= nowMillis) {
            if (value > 0L) preferences.edit().remove(key).apply()
            return null
        }
        return value
    }

    /**
     * Returns null and records the attempt when an upload-generating request is allowed; otherwise
     * it returns the earliest time the next one may be tried.
     */
    @Synchronized
    fun consumeUploadGeneratingRequest(
        walletScope: String,
        requesterAddress: String,
        nowMillis: Long,
    ): Long? {
        prune(nowMillis)
        val key = uploadRateKey(walletScope, requesterAddress)
        val windowStart = nowMillis - uploadRateWindowMillis
        // Missing or corrupt data counts as no attempts; timestamps outside the window or after
        // nowMillis are dropped, so they are never written back.
        val attempts =
            runCatching {
                val array = JSONObject(preferences.getString(key, null).orEmpty()).getJSONArray("attempts")
                (0 until array.length())
                    .mapNotNull { index -> array.optLong(index, -1L).takeIf { it > windowStart && it <= nowMillis } }
            }.getOrDefault(emptyList())
        // Example: attempts at now minus 50, 30 and 10 minutes fill the window, so the result is
        // now minus 50 minutes plus one hour, which is now plus 10 minutes; the list here has at
        // least three entries, so minOrNull returns a value.
        if (attempts.size >= maximumUploadGeneratingRequestsPerWindow) {
            return attempts.minOrNull()!! + uploadRateWindowMillis
        }
        // Only a requester without an entry is blocked by the 2,048-key cap; one that already has
        // an entry keeps its own window.
        if (!preferences.contains(key)) {
            val keyCount = preferences.all.keys.count { it.startsWith("upload-rate:") }
            if (keyCount >= maximumUploadRateKeys) {
                return nowMillis + uploadRateWindowMillis
            }
        }
        val updated =
            JSONArray().apply {
                attempts.forEach { put(it) }
                put(nowMillis)
            }
        // The entry expires one hour after the newest attempt, which is when all its attempts have
        // left the window and prune may delete it.
        val payload =
            JSONObject()
                .put("attempts", updated)
                .put("expires_at_millis", nowMillis + uploadRateWindowMillis)
        return if (preferences.edit().putString(key, payload.toString()).commit()) {
            null
        } else {
            nowMillis + uploadRateWindowMillis
        }
    }

    /**
     * True when nothing is recorded, when the record lies more than ten minutes in the future, or
     * when thirty days have passed; for example, a record 31 days old gives true and one 29 days
     * old gives false.
     */
    fun shouldAdvertiseCapability(
        walletScope: String,
        peerAddress: String,
        instanceId: String,
        nowMillis: Long,
    ): Boolean {
        val last =
            preferences.getLong(
                capabilityAdvertisementKey(walletScope, peerAddress, instanceId),
                0L,
            )
        val beyondMaximumSkew =
            last > safeAddMillis(
                nowMillis,
                maximumCapabilityAdvertisementFutureSkewMillis,
            )
        return last <= 0L ||
            beyondMaximumSkew ||
            nowMillis - last >= minimumCapabilityRefreshMillis
    }

    /**
     * Records nowMillis as the last advertisement and returns the commit result; prune has no
     * branch for these keys, so only clearPeer or clearAll removes them.
     */
    fun markCapabilityAdvertised(
        walletScope: String,
        peerAddress: String,
        instanceId: String,
        nowMillis: Long,
    ) = synchronized(outboundPendingAuthorityLock) {
        preferences
            .edit()
            .putLong(capabilityAdvertisementKey(walletScope, peerAddress, instanceId), nowMillis)
            .commit()
    }

    /**
     * Claims one post-ack hint per wallet, peer, capability instance and revision for thirty days;
     * both ids must be 1 to 128 UTF-8 bytes long.
     */
    @Synchronized
    fun claimPostAckHint(
        walletScope: String,
        peerAddress: String,
        capabilityInstanceId: String,
        revisionId: String,
        nowMillis: Long,
    ): Boolean {
        if (nowMillis <= 0 || capabilityInstanceId.isEmpty()) return false
        if (capabilityInstanceId.toByteArray(Charsets.UTF_8).size > 128) return false
        if (revisionId.isEmpty()) return false
        if (revisionId.toByteArray(Charsets.UTF_8).size > 128) return false
        prune(nowMillis)
        val key =
            postAckHintKey(
                walletScope = walletScope,
                peerAddress = peerAddress,
                capabilityInstanceId = capabilityInstanceId,
                revisionId = revisionId,
            )
        val previous = preferences.getLong(key, 0L)
        // A stored time in the future also blocks the claim, so a clock moved back cannot reopen
        // it early.
        if (previous > 0L && (previous > nowMillis || nowMillis - previous < postAckHintDedupMillis)) {
            return false
        }
        return preferences.edit().putLong(key, nowMillis).commit()
    }

    /**
     * Removes the hint only if it still holds the claim time passed in, which must be the
     * nowMillis given to claimPostAckHint; the result of the commit is not reported.
     */
    @Synchronized
    fun releasePostAckHintClaim(
        walletScope: String,
        peerAddress: String,
        capabilityInstanceId: String,
        revisionId: String,
        claimedAtMillis: Long,
    ) {
        val key =
            postAckHintKey(
                walletScope = walletScope,
                peerAddress = peerAddress,
                capabilityInstanceId = capabilityInstanceId,
                revisionId = revisionId,
            )
        if (preferences.getLong(key, 0L) == claimedAtMillis) {
            preferences.edit().remove(key).commit()
        }
    }

    /**
     * Removes every record tied to one peer under one wallet scope in a single commit, and returns
     * false only for an empty normalized peer or a failed commit.
     */
    fun clearPeer(
        walletScope: String,
        peerAddress: String,
    ): Boolean = synchronized(outboundPendingAuthorityLock) {
        val scope = scopeTag(walletScope)
        val normalizedPeer = peerAddress.normalizedAddress()
        if (normalizedPeer.isEmpty()) return false
        val peerHash = sha256(normalizedPeer)
        // Some keys hash the peer address as passed in and others its normalized form, so both
        // hashes are matched.
        val rawPeerHash = sha256(peerAddress)
        val editor = preferences.edit()
        preferences.all.forEach { (key, value) ->
            val stalePendingTupleHash =
                when {
                    // Pending keys carry no peer hash, so their JSON is read and matched on the
                    // stored normalized peer address; the tuple index key of a match is removed as
                    // well.
                    key.startsWith("pending:$scope:") -> {
                        val payload =
                            (value as? String)
                                ?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
                        if (payload == null || payload.optString("stable_peer_address") != normalizedPeer) {
                            return@forEach
                        }
                        payload.optString("tuple_hash")
                    }
                    listOf(peerHash, rawPeerHash).any { hash ->
                        key.startsWith("seen:$scope:$hash:") ||
                            key == "retry:$scope:$hash" ||
                            key == "upload-rate:$scope:$hash" ||
                            key.startsWith("advertised:$scope:$hash:") ||
                            key.startsWith("ack-hint:$scope:$hash:") ||
                            key == ownerResponseSemanticKey(scope, hash)
                    } ||
                        key.startsWith("lease:$scope:") -> null
                    else -> return@forEach
                }
            if (!stalePendingTupleHash.isNullOrEmpty()) {
                editor.remove("tuple:$stalePendingTupleHash")
            }
            editor.remove(key)
        }
        editor.commit()
    }

    fun clearAll(): Boolean = synchronized(outboundPendingAuthorityLock) {
        preferences.edit().clear().commit()
    }

    /**
     * Key builders hash each identifier, and scopeTag keeps the first 32 hex characters of the
     * scope's hash, so keys have fixed-shape parts.
     */
    private fun pendingKey(walletScope: String, requestId: String): String =
        "pending:${scopeTag(walletScope)}:${sha256(requestId)}"

    private fun leaseKey(walletScope: String, revisionId: String): String =
        "lease:${scopeTag(walletScope)}:${sha256(revisionId)}"

    private fun processedRequestKey(
        walletScope: String,
        peerAddress: String,
        requestId: String,
    ): String =
        "seen:${scopeTag(walletScope)}:${sha256(peerAddress)}:${sha256(requestId)}"

    private fun uploadRateKey(
        walletScope: String,
        requesterAddress: String,
    ): String =
        "upload-rate:${scopeTag(walletScope)}:${sha256(requesterAddress)}"

    private fun capabilityAdvertisementKey(
        walletScope: String,
        peerAddress: String,
        instanceId: String,
    ): String =
        "advertised:${scopeTag(walletScope)}:${sha256(peerAddress)}:${sha256(instanceId)}"

    private fun postAckHintKey(
        walletScope: String,
        peerAddress: String,
        capabilityInstanceId: String,
        revisionId: String,
    ): String = listOf(
        "ack-hint",
        scopeTag(walletScope),
        sha256(peerAddress),
        sha256(capabilityInstanceId),
        sha256(revisionId),
    ).joinToString(":")

    /**
     * Finds an expiry for each known key family and removes entries whose expiry is strictly
     * before nowMillis; unparsable JSON gives a null expiry and the entry is kept.
     */
    private fun prune(nowMillis: Long) = synchronized(outboundPendingAuthorityLock) {
        val editor = preferences.edit()
        preferences.all.forEach { (key, value) ->
            val expiresAt =
                when {
                    // A seen: value stored as a plain Long is taken as its expiry; any value that
                    // is neither Long nor String gets 0 and is removed.
                    key.startsWith("seen:") ->
                        when (value) {
                            is Long -> value
                            is String ->
                                runCatching {
                                    JSONObject(value).optLong("expires_at_millis", 0L)
                                }.getOrNull()
                            else -> 0L
                        }
                    key.startsWith("pending:") ->
                        (value as? String)?.let { raw ->
                            runCatching { JSONObject(raw).optLong("expires_at_millis", 0L) }
                                .getOrNull()
                        }
                    key.startsWith("upload-rate:") ->
                        (value as? String)?.let { raw ->
                            runCatching { JSONObject(raw).optLong("expires_at_millis", 0L) }
                                .getOrNull()
                        }
                    key.startsWith("retry:") -> value as? Long
                    key.startsWith("lease:") ->
                        (value as? String)?.let { raw ->
                            runCatching { JSONObject(raw).optLong("expires_at_millis", 0L) }
                                .getOrNull()
                        }
                    // Hint values are claim times, so the expiry is the claim time plus thirty
                    // days, saturating at Long.MAX_VALUE.
                    key.startsWith("ack-hint:") ->
                        (value as? Long)?.let {
                            safeAddMillis(it, postAckHintDedupMillis)
                        }
                    else -> return@forEach
                }
            if (expiresAt != null && expiresAt < nowMillis) {
                if (key.startsWith("pending:")) {
                    val tupleHash =
                        (value as? String)?.let { raw ->
                            runCatching { JSONObject(raw).optString("tuple_hash") }.getOrNull()
                        }
                    if (!tupleHash.isNullOrEmpty()) editor.remove("tuple:$tupleHash")
                }
                editor.remove(key)
            }
        }
        // apply updates the in-memory map at once and writes to disk later, so callers that read
        // the preferences right after prune see the removals.
        editor.apply()
    }

    /**
     * Must run while holding the companion lock; it returns false if any ledger entry fails to
     * decode, is claimed after nowMillis or pushes a wallet over its cap, and otherwise returns
     * the result of committing the expired-key removals.
     */
    private fun validateAndPruneOwnerResponseSemanticLedgerLocked(
        nowMillis: Long,
    ): Boolean {
        if (nowMillis <= 0) return false
        val expiredKeys = mutableListOf<String>()
        val retainedCountsByWallet = mutableMapOf<String, Int>()
        preferences.all.forEach { (key, value) ->
            if (!key.startsWith(ownerResponseSemanticPrefix)) return@forEach
            val entry =
                decodeOwnerResponseSemanticEntry(key, value)
                    ?: return false
            // Any future-dated claim makes the whole ledger invalid.
            if (entry.claimedAtMillis > nowMillis) return false
            if (entry.expiresAtMillis <= nowMillis) {
                expiredKeys += key
            } else {
                val retained =
                    (retainedCountsByWallet[entry.walletScopeTag] ?: 0) + 1
                if (retained > maximumOwnerResponseSemanticEntriesPerWallet) {
                    return false
                }
                retainedCountsByWallet[entry.walletScopeTag] = retained
            }
        }
        // With nothing expired there is no write, and the check passes.
        if (expiredKeys.isEmpty()) return true
        val editor = preferences.edit()
        expiredKeys.forEach(editor::remove)
        return editor.commit()
    }

    /**
     * Decodes a ledger entry strictly: it needs the exact field set, exact types, hex formats, a
     * positive claim time, an expiry equal to claim time plus interval, and a key that matches its
     * own scope tag and peer hash; any failure gives null.
     */
    private fun decodeOwnerResponseSemanticEntry(
        key: String,
        value: Any?,
    ): OwnerResponseSemanticLedgerEntry? {
        val payload = value as? String ?: return null
        return runCatching {
            val object_ = JSONObject(payload)
            require(object_.keys().asSequence().toSet() == ownerResponseSemanticLedgerFields)
            val schemaVersion = object_.get("schema_version")
            val walletScopeTag = object_.get("wallet_scope_tag")
            val peerAddressHash = object_.get("peer_address_hash")
            val ownerMaterialFingerprint =
                object_.get("owner_material_fingerprint")
            val requestIdHash = object_.get("request_id_hash")
            val claimedAtMillis = object_.get("claimed_at_millis")
            val expiresAtMillis = object_.get("expires_at_millis")
            require(
                schemaVersion is Int &&
                    schemaVersion == ownerResponseSemanticSchemaVersion,
            )
            require(
                walletScopeTag is String &&
                    peerAddressHash is String &&
                    ownerMaterialFingerprint is String &&
                    requestIdHash is String,
            )
            require(
                claimedAtMillis is Long &&
                    expiresAtMillis is Long,
            )
            require(walletScopeTagPattern.matches(walletScopeTag))
            require(
                sha256HexPattern.matches(peerAddressHash) &&
                    sha256HexPattern.matches(ownerMaterialFingerprint) &&
                    sha256HexPattern.matches(requestIdHash),
            )
            require(claimedAtMillis > 0L)
            require(
                expiresAtMillis ==
                    safeAddMillis(
                        claimedAtMillis,
                        minimumOwnerResponseSemanticIntervalMillis,
                    ),
            )
            // Recomputing the key stops an entry copied under a different wallet or peer key from
            // being accepted.
            require(key == ownerResponseSemanticKey(walletScopeTag, peerAddressHash))
            OwnerResponseSemanticLedgerEntry(
                walletScopeTag = walletScopeTag,
                ownerMaterialFingerprint = ownerMaterialFingerprint,
                requestIdHash = requestIdHash,
                claimedAtMillis = claimedAtMillis,
                expiresAtMillis = expiresAtMillis,
            )
        }.getOrNull()
    }

    /**
     * Produces owner-response-semantic:<scope tag>:<peer hash>, the prefix that the per-wallet
     * count in claimOwnerResponseSemanticDispatch matches on.
     */
    private fun ownerResponseSemanticKey(
        walletScopeTag: String,
        peerAddressHash: String,
    ): String = listOf(
        ownerResponseSemanticPrefix.removeSuffix(":"),
        walletScopeTag,
        peerAddressHash,
    ).joinToString(":")
}

/**
 * Shape of sha256 output: exactly 64 lowercase hex characters.
 */
internal val sha256HexPattern = Regex("^[0-9a-f]{64}$")

/**
 * Saturating addition for non-negative delta; for example, Long.MAX_VALUE - 5 plus 10 gives
 * Long.MAX_VALUE instead of wrapping negative.
 */
internal fun safeAddMillis(value: Long, delta: Long): Long =
    if (value > Long.MAX_VALUE - delta) Long.MAX_VALUE else value + delta

/**
 * 32 hex characters, that is 128 bits of the hash of the normalized value, which matches
 * walletScopeTagPattern.
 */
internal fun scopeTag(value: String): String =
    sha256(normalizedAddress(value)).take(32)

/**
 * Hashes the UTF-8 bytes and renders each byte as two lowercase hex digits, for 64 characters in
 * all.
 */
internal fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
