/*
 * Keeps per-peer avatar-v2 capability authority in a private SharedPreferences file, with every
 * entry keyed by a SHA-256 of the normalized wallet scope and peer address. Three kinds of
 * authenticated input feed it: capability acks, signed control envelopes and contact evidence from
 * signed invites. Each input must pass a time-window check and then outrank the stored evidence
 * watermark through compareAuthorityOrder; if it does, the active record and the new watermark are
 * written in one commit. Readers go through recordFor or capabilityFor, which yield nothing while
 * an all-transport or all-peer reset is pending. Per-peer resets are staged as entries that a
 * caller lists with pendingPeerResets and finishes with completePeerReset, and every preference
 * access runs under one companion-object lock.
 */
package com.alnemex.android.profile

import android.content.Context
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.protocol.ContactInviteV2
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject


internal class ProfileAvatarV2CapabilityStore(context: Context) {
    /**
     * The application context is used, so the store never holds on to the caller's context;
     * MODE_PRIVATE keeps the file private to this app.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        preferencesName,
        Context.MODE_PRIVATE
    )

    /**
     * Returns the stored id after re-parsing it as a UUID. A missing or unparseable value is
     * replaced by a new random UUID that is committed synchronously, and the method throws if that
     * commit fails. beginAllPeerAuthorityReset keeps this key, so the id survives a full authority
     * wipe.
     */
    fun installationInstanceId(): String = synchronized(authorityLock) {
        preferences.getString(installationInstanceKey, null)
            ?.let { stored -> runCatching { UUID.fromString(stored).toString() }.getOrNull()?.let { return it } }
        val generated = UUID.randomUUID().toString().lowercase(Locale.US)
        if (!preferences.edit().putString(installationInstanceKey, generated).commit()) {
            throw IllegalStateException("Avatar capability instance could not be persisted.")
        }
        return generated
    }

    /**
     * Returns null while any reset is pending, for an invalid scope or address, for a missing
     * entry, or for an entry that does not parse. Expiry is not checked here, so callers must test
     * isConfirmed themselves. The lock is reentrant, which lets the observe methods call this
     * while already holding it.
     */
    fun recordFor(walletScope: String, peerAddress: String): ProfileAvatarV2CapabilityRecord? {
        synchronized(authorityLock) {
            if (ProfileAvatarV2PeerLifecycle.isAllTransportResetInProgress() ||
                isAllPeerAuthorityResetPending()
            ) return null
            val scope = normalizedScope(walletScope) ?: return null
            val address = normalizedAddress(peerAddress).takeIf(String::isNotEmpty) ?: return null
            val raw = preferences.getString(peerKey(scope, address), null) ?: return null
            // Any missing key or rejected instance id throws inside runCatching, so a corrupt
            // entry reads as no record at all.
            return runCatching {
                val value = JSONObject(raw)
                ProfileAvatarV2CapabilityRecord(
                    walletScope = scope,
                    peerAddress = address,
                    capabilityInstanceId =
                        requireNotNull(
                            validatedOpaqueInstanceId(value.getString("capabilityInstanceId"))
                        ),
                    confirmedAtMillis = value.getLong("confirmedAt"),
                    expiresAtMillis = value.getLong("expiresAt")
                )
            }.getOrNull()
        }
    }

    /**
     * Gives Confirmed only when a record exists and isConfirmed(nowMillis) is true. A missing
     * record, a corrupt one or a pending reset all give Unknown.
     */
    fun capabilityFor(
        walletScope: String,
        peerAddress: String,
        nowMillis: Long = System.currentTimeMillis()
    ): ProfileAvatarV2PeerCapability =
        if (recordFor(walletScope, peerAddress)?.isConfirmed(nowMillis) == true) {
            ProfileAvatarV2PeerCapability.Confirmed
        } else {
            ProfileAvatarV2PeerCapability.Unknown
        }

    /**
     * The evidence factory runs before the lock is taken. A null result means the invite was not
     * accepted and gives false; otherwise the result goes through the same checks as any other
     * contact evidence.
     */
    internal fun observeAuthenticatedSignedContactInvite(
        invite: ContactInviteV2,
        walletScope: String,
        expectedPeerAddress: String,
        persistedContact: ContactEntity,
        observedAtMillis: Long = System.currentTimeMillis(),
        verifier: ProfileAvatarV2ContactSignatureVerifier =
            NativeProfileAvatarV2ContactSignatureVerifier
    ): Boolean {
        val evidence = ProfileAvatarV2ContactCapabilityEvidenceFactory.fromSignedInvite(
            invite = invite,
            walletScope = walletScope,
            expectedPeerAddress = expectedPeerAddress,
            persistedContact = persistedContact,
            observedAtMillis = observedAtMillis,
            verifier = verifier
        ) ?: return false
        return observeAuthenticatedContactEvidence(evidence, observedAtMillis)
    }

    /**
     * True only for a Confirmed transition. A rejected payload and an accepted revocation both
     * give false, even though the revocation has already been persisted.
     */
    fun observeAuthenticatedCapabilityAck(
        walletScope: String,
        peerAddress: String,
        payload: JSONObject,
        observedAtMillis: Long = System.currentTimeMillis()
    ): Boolean = observeAuthenticatedCapabilityAckDetailed(
        walletScope = walletScope,
        peerAddress = peerAddress,
        payload = payload,
        observedAtMillis = observedAtMillis
    ) != null

    /**
     * Maps a Revoked transition and a rejection alike to null; only a confirmation carries an
     * observation.
     */
    internal fun observeAuthenticatedCapabilityAckDetailed(
        walletScope: String,
        peerAddress: String,
        payload: JSONObject,
        observedAtMillis: Long = System.currentTimeMillis()
    ): ProfileAvatarV2CapabilityAckObservation? {
        val transition = observeAuthenticatedCapabilityAckTransition(
            walletScope = walletScope,
            peerAddress = peerAddress,
            payload = payload,
            observedAtMillis = observedAtMillis
        )
        return (transition as? ProfileAvatarV2CapabilityAckTransition.Confirmed)?.observation
    }

    // The payload is already authenticated by the caller. This parser only accepts the exact v1
    // shape and treats a payload without any capability fields as a legacy negative.
    internal fun observeAuthenticatedCapabilityAckTransition(
        walletScope: String,
        peerAddress: String,
        payload: JSONObject,
        observedAtMillis: Long = System.currentTimeMillis()
    ): ProfileAvatarV2CapabilityAckTransition? = synchronized(authorityLock) {
        // The is-String check matters because optString would turn a number or boolean into text
        // that could still be compared.
        if (payload.opt("type") !is String || payload.optString("type") != capabilityAckType) return null
        // strictLong only accepts integral JSON numbers, so a version of 1.0 or "1" is rejected.
        if (strictLong(payload, "version") != capabilityAckVersion) return null
        val scope = normalizedScope(walletScope) ?: return null
        if (ProfileAvatarV2PeerLifecycle.isAllTransportResetInProgress() ||
            isAllPeerAuthorityResetPending()
        ) return null
        val sentAtMillis = strictLong(payload, "sentAt") ?: return null
        val hasCapabilities = payload.has("capabilities")
        val hasInstance = payload.has("capabilityInstanceId")
        val hasExpiry = payload.has("capabilityExpiresAt")
        // The three capability fields must be all present (a current ack) or all absent (a legacy
        // negative). For example, capabilities plus an instance id without capabilityExpiresAt
        // returns null.
        val legacyNegativeWithoutAnyExpiry =
            !hasCapabilities && !hasInstance && !hasExpiry
        if (!legacyNegativeWithoutAnyExpiry && (!hasCapabilities || !hasInstance || !hasExpiry)) {
            return null
        }
        val capabilities = if (legacyNegativeWithoutAnyExpiry) {
            emptySet()
        } else {
            validatedCapabilitySet(payload.optJSONArray("capabilities")) ?: return null
        }
        val capabilityInstanceId = if (legacyNegativeWithoutAnyExpiry) {
            // Every legacy negative shares this fixed instance id, because the payload has none of
            // its own.
            legacyNegativeInstanceId
        } else {
            validatedOpaqueInstanceId(payload.optString("capabilityInstanceId")) ?: return null
        }
        // Gives sentAt plus 90 days, saturating at Long.MAX_VALUE. The expiry-span check below
        // therefore passes exactly at its limit, since it only rejects spans longer than the
        // maximum age.
        val expiresAtMillis = if (legacyNegativeWithoutAnyExpiry) {
            // Legacy payloads carry no expiry; derive one from sentAt.
            safeAddCapabilityMillis(
                sentAtMillis,
                ProfileAvatarV2CapabilityStore.maximumCapabilityAgeMillis
            )
        } else {
            strictLong(payload, "capabilityExpiresAt") ?: return null
        }
        // A provably expired advertisement is no authority at all: it must not rewrite rollback
        // evidence or erase a still-valid capability under the same peer/scope.
        if (observedAtMillis <= 0L || sentAtMillis <= 0L ||
            (observedAtMillis > sentAtMillis && observedAtMillis - sentAtMillis > maximumCapabilityAgeMillis) ||
            (sentAtMillis > observedAtMillis &&
                sentAtMillis - observedAtMillis > allowedClockSkewMillis) ||
            expiresAtMillis <= sentAtMillis ||
            expiresAtMillis - sentAtMillis > maximumCapabilityAgeMillis ||
            expiresAtMillis <= observedAtMillis
        ) return null
        // This is reached only when the window holds. For example, with sentAt = T, observedAt = T
        // + 5 min and expiry = T + 30 days the ack passes; sentAt 11 minutes in the future, or an
        // expiry 91 days after sentAt, would already have returned null.
        val address = normalizedAddress(peerAddress).takeIf(String::isNotEmpty) ?: return null
        // Only this exact string makes the ack positive; any other advertised names only change
        // the digest.
        val advertisesV2 = capabilities.contains("profile_avatar_pull_v2")

        // The digest is taken over the sorted, de-duplicated set, so two acks listing the same
        // names in a different order get the same digest.
        val incoming = ProfileAvatarV2CapabilityEvidence(
            sentAtMillis = sentAtMillis,
            capabilityInstanceId = capabilityInstanceId,
            capabilityExpiresAtMillis = expiresAtMillis,
            advertisesExactCapability = advertisesV2,
            capabilitiesDigest = capabilitySetDigest(capabilities),
            source = if (advertisesV2) {
                ProfileAvatarV2CapabilityEvidenceSource.PositiveAck
            } else {
                ProfileAvatarV2CapabilityEvidenceSource.NegativeAck
            }
        )
        val activeRecord = recordFor(scope, address)
        // When no evidence is stored but an active record exists, positive evidence is rebuilt
        // from that record. It is tagged with the legacy marker digest, so the ordering check has
        // something to compare against.
        val existing = evidenceFor(scope, address) ?: activeRecord?.let { record ->
            ProfileAvatarV2CapabilityEvidence(
                sentAtMillis = record.confirmedAtMillis,
                capabilityInstanceId = record.capabilityInstanceId,
                capabilityExpiresAtMillis = record.expiresAtMillis,
                advertisesExactCapability = true,
                capabilitiesDigest = ProfileAvatarV2CapabilityStore.legacyPositiveEvidenceDigest,
                source = ProfileAvatarV2CapabilityEvidenceSource.PositiveAck
            )
        }
        if (existing != null) {
            // Evidence carrying the legacy marker cannot match a real digest. An incoming positive
            // ack with the same sentAt, instance id and expiry is therefore forced to rank as
            // equal instead of going through compareAuthorityOrder.
            val legacyExactPositive = existing.capabilitiesDigest ==
                ProfileAvatarV2CapabilityStore.legacyPositiveEvidenceDigest &&
                incoming.advertisesExactCapability &&
                incoming.sentAtMillis == existing.sentAtMillis &&
                incoming.capabilityInstanceId == existing.capabilityInstanceId &&
                incoming.capabilityExpiresAtMillis == existing.capabilityExpiresAtMillis
            val comparison = if (legacyExactPositive) 0 else incoming.compareAuthorityOrder(existing)
            // An older packet is rejected; an equally ranked one only reports the current state.
            if (comparison < 0) return null
            // Equal rank changes nothing: a positive ack with a live record reports it with
            // isFreshExactAuthority = false, and anything else reports a revocation that removed nothing.
            if (comparison == 0) {
                return when {
                    // activeRecord is null after the record was removed, for example by clear() or
                    // by an earlier revocation. In that case even a replayed positive ack reports
                    // Revoked, with both flags false.
                    incoming.advertisesExactCapability && activeRecord != null ->
                        ProfileAvatarV2CapabilityAckTransition.Confirmed(
                            ProfileAvatarV2CapabilityAckObservation(
                                record = activeRecord,
                                isFreshExactAuthority = false
                            )
                        )
                    else -> ProfileAvatarV2CapabilityAckTransition.Revoked(
                        sentAtMillis = sentAtMillis,
                        revokedConfirmedAuthority = false,
                        isFreshAuthenticatedEvidence = false
                    )
                }
            }
        }
        // The incoming evidence is serialized once here and reused by both the revocation branch
        // and the confirmation branch.
        val incomingEvidence = incoming.toJson().toString()

        if (!advertisesV2) {
            // A newer negative ack revokes the capability. Persist the watermark together with
            // a pending peer reset.
            val watermarkPending = ProfileAvatarV2PendingPeerReset(
                walletScope = scope,
                peerAddress = address,
                removeActiveAvatarBinding = false
            )
            // One editor commit removes the record, stores the new watermark and stages the
            // pending reset, so all three land together or the method throws. The control and
            // contact digest keys are left untouched.
            if (!preferences.edit()
                    .remove(peerKey(scope, address))
                    .putString(evidenceKey(scope, address), incomingEvidence)
                    .putString(resetKey(scope, address), watermarkPending.toJson().toString())
                    .commit()
            ) {
                throw IllegalStateException("Avatar capability revocation could not be persisted.")
            }
            // This flag is true only if a record existed and was still confirmed at the moment of
            // observation.
            return ProfileAvatarV2CapabilityAckTransition.Revoked(
                sentAtMillis = sentAtMillis,
                revokedConfirmedAuthority = activeRecord?.isConfirmed(observedAtMillis) == true,
                isFreshAuthenticatedEvidence = true
            )
        }

        // confirmedAt is the sender's sentAt, not the local observation time.
        val record = ProfileAvatarV2CapabilityRecord(
            walletScope = scope,
            peerAddress = address,
            capabilityInstanceId = capabilityInstanceId,
            confirmedAtMillis = sentAtMillis,
            expiresAtMillis = expiresAtMillis
        )
        // These keys must match the ones recordFor parses; if they differ, the record reads back
        // as null.
        val value = JSONObject()
            .put("capabilityInstanceId", record.capabilityInstanceId)
            .put("confirmedAt", record.confirmedAtMillis)
            .put("expiresAt", record.expiresAtMillis)
        if (!preferences.edit()
                .putString(peerKey(scope, address), value.toString())
                .putString(evidenceKey(scope, address), incomingEvidence)
                .commit()
        ) {
            throw IllegalStateException("Avatar capability could not be persisted.")
        }
        return ProfileAvatarV2CapabilityAckTransition.Confirmed(
            ProfileAvatarV2CapabilityAckObservation(record = record, isFreshExactAuthority = true)
        )
    }

    /**
     * Accepts a control envelope digest only if it is 64 lowercase hex characters after trimming
     * and lowercasing, fits the age and skew window, and is strictly newer than the stored
     * evidence. An equal rank returns false here, whereas the ack path reports a status for it.
     * Without stored evidence, the envelope is accepted.
     */
    internal fun observeAuthenticatedV2Control(
        walletScope: String,
        peerAddress: String,
        signedEnvelopeDigest: String,
        controlCreatedAtMillis: Long,
        observedAtMillis: Long
    ): Boolean = synchronized(authorityLock) {
        val scope = normalizedScope(walletScope) ?: return false
        val address = normalizedAddress(peerAddress).takeIf(String::isNotEmpty) ?: return false
        val digest = signedEnvelopeDigest.trim().lowercase(Locale.US)
            .takeIf(sha256HexPattern::matches) ?: return false
        if (observedAtMillis <= 0L || controlCreatedAtMillis <= 0L ||
            (observedAtMillis > controlCreatedAtMillis &&
                observedAtMillis - controlCreatedAtMillis >
                ProfileAvatarV2CapabilityStore.maximumCapabilityAgeMillis) ||
            (controlCreatedAtMillis > observedAtMillis &&
                controlCreatedAtMillis - observedAtMillis > allowedClockSkewMillis) ||
            ProfileAvatarV2PeerLifecycle.isAllTransportResetInProgress() ||
            isAllPeerAuthorityResetPending()
        ) return false
        val expiresAtMillis = safeAddCapabilityMillis(
            controlCreatedAtMillis,
            ProfileAvatarV2CapabilityStore.maximumCapabilityAgeMillis
        )
        // Expiry is always the creation time plus 90 days. A control created exactly 90 days ago
        // passes the age check, because only a greater age is rejected, but it then fails here,
        // since its expiry equals observedAt.
        if (expiresAtMillis <= observedAtMillis) return false

        // The instance id and capabilitiesDigest are both built from the envelope digest, so
        // different envelopes never share an instance id.
        val evidence = ProfileAvatarV2CapabilityEvidence(
            sentAtMillis = controlCreatedAtMillis,
            capabilityInstanceId = "control-$digest",
            capabilityExpiresAtMillis = expiresAtMillis,
            advertisesExactCapability = true,
            capabilitiesDigest = digest,
            source = ProfileAvatarV2CapabilityEvidenceSource.PositiveControl
        )
        evidenceFor(scope, address)?.let { existing ->
            if (evidence.compareAuthorityOrder(existing) <= 0) return false
        }
        val record = ProfileAvatarV2CapabilityRecord(
            walletScope = scope,
            peerAddress = address,
            capabilityInstanceId = evidence.capabilityInstanceId,
            confirmedAtMillis = controlCreatedAtMillis,
            expiresAtMillis = expiresAtMillis
        )
        val value = JSONObject()
            .put("capabilityInstanceId", record.capabilityInstanceId)
            .put("confirmedAt", record.confirmedAtMillis)
            .put("expiresAt", record.expiresAtMillis)
        // The control digest is written only here, and beginPeerReset removes it unless it
        // preserves the watermark.
        if (!preferences.edit()
                .putString(peerKey(scope, address), value.toString())
                .putString(evidenceKey(scope, address), evidence.toJson().toString())
                .putString(controlEvidenceKey(scope, address), digest)
                .commit()
        ) throw IllegalStateException("Avatar control capability authority could not be persisted.")
        return true
    }

    /**
     * Applies the same age and skew window as the ack path, but with the evidence's own expiry,
     * which must lie after both its creation and the observation time and at most 90 days after
     * creation.
     */
    internal fun observeAuthenticatedContactEvidence(
        evidence: ProfileAvatarV2AuthenticatedContactEvidence,
        observedAtMillis: Long = System.currentTimeMillis()
    ): Boolean = synchronized(authorityLock) {
        val scope = normalizedScope(evidence.walletScope) ?: return false
        val address = normalizedAddress(evidence.peerAddress).takeIf(String::isNotEmpty) ?: return false
        val digest = evidence.evidenceIdSha256Hex.trim().lowercase(Locale.US)
            .takeIf(sha256HexPattern::matches) ?: return false
        if (observedAtMillis <= 0L || evidence.createdAtMillis <= 0L ||
            evidence.expiresAtMillis <= observedAtMillis ||
            evidence.expiresAtMillis <= evidence.createdAtMillis ||
            evidence.expiresAtMillis - evidence.createdAtMillis >
            ProfileAvatarV2CapabilityStore.maximumCapabilityAgeMillis ||
            (observedAtMillis > evidence.createdAtMillis &&
                observedAtMillis - evidence.createdAtMillis >
                ProfileAvatarV2CapabilityStore.maximumCapabilityAgeMillis) ||
            (evidence.createdAtMillis > observedAtMillis &&
                evidence.createdAtMillis - observedAtMillis > allowedClockSkewMillis) ||
            ProfileAvatarV2PeerLifecycle.isAllTransportResetInProgress() ||
            isAllPeerAuthorityResetPending()
        ) return false

        // Because this when is an expression it must be exhaustive, so a new source value needs
        // its own branch here.
        return when (evidence.source) {
            ProfileAvatarV2AuthenticatedContactEvidenceSource.SignedInvite -> {
                val capabilityEvidence = ProfileAvatarV2CapabilityEvidence(
                    sentAtMillis = evidence.createdAtMillis,
                    capabilityInstanceId = "invite-$digest",
                    capabilityExpiresAtMillis = evidence.expiresAtMillis,
                    advertisesExactCapability = true,
                    capabilitiesDigest = digest,
                    source = ProfileAvatarV2CapabilityEvidenceSource.PositiveContact
                )
                // Rejects evidence that does not outrank the watermark, and separately rejects a
                // digest equal to the last accepted contact evidence. That digest stays stored
                // after a negative ack, which only replaces the watermark.
                if (evidenceFor(scope, address)?.let { capabilityEvidence.compareAuthorityOrder(it) <= 0 } == true ||
                    preferences.getString(contactEvidenceKey(scope, address), null) == digest
                ) {
                    return false
                }
                val record = ProfileAvatarV2CapabilityRecord(
                    walletScope = scope,
                    peerAddress = address,
                    capabilityInstanceId = capabilityEvidence.capabilityInstanceId,
                    confirmedAtMillis = evidence.createdAtMillis,
                    expiresAtMillis = evidence.expiresAtMillis
                )
                val value = JSONObject()
                    .put("capabilityInstanceId", record.capabilityInstanceId)
                    .put("confirmedAt", record.confirmedAtMillis)
                    .put("expiresAt", record.expiresAtMillis)
                if (!preferences.edit()
                        .putString(peerKey(scope, address), value.toString())
                        .putString(evidenceKey(scope, address), capabilityEvidence.toJson().toString())
                        .putString(contactEvidenceKey(scope, address), digest)
                        .commit()
                ) throw IllegalStateException("Avatar contact capability authority could not be persisted.")
                true
            }
        }
    }

    /**
     * Removes only the active record. The evidence watermark and any pending reset stay, so
     * replaying an older or equally ranked ack cannot recreate the record.
     */
    fun clear(walletScope: String, peerAddress: String) {
        synchronized(authorityLock) {
            val scope = normalizedScope(walletScope) ?: return
            val address = normalizedAddress(peerAddress).takeIf(String::isNotEmpty) ?: return
            if (!preferences.edit().remove(peerKey(scope, address)).commit()) {
                throw IllegalStateException("Avatar capability could not be cleared.")
            }
        }
    }

    /**
     * Returns the commit result rather than throwing. With preserveEvidenceWatermark set, the
     * stored evidence survives, so acks that rank at or below it stay rejected after the reset.
     */
    internal fun beginPeerReset(
        walletScope: String,
        peerAddress: String,
        removeActiveAvatarBinding: Boolean,
        preserveEvidenceWatermark: Boolean
    ): Boolean = synchronized(authorityLock) {
        val scope = normalizedScope(walletScope) ?: return false
        val address = normalizedAddress(peerAddress).takeIf(String::isNotEmpty) ?: return false
        val pending = ProfileAvatarV2PendingPeerReset(
            walletScope = scope,
            peerAddress = address,
            removeActiveAvatarBinding = removeActiveAvatarBinding
        )
        // Unless the watermark is preserved, every stored evidence entry is removed in the same
        // commit as the pending reset.
        val edit = preferences.edit().remove(peerKey(scope, address))
            .putString(resetKey(scope, address), pending.toJson().toString())
        if (!preserveEvidenceWatermark) {
            edit
                .remove(evidenceKey(scope, address))
                .remove(controlEvidenceKey(scope, address))
                .remove(contactEvidenceKey(scope, address))
        }
        edit.commit()
    }

    /**
     * Entries that fail to parse are skipped but stay stored, so they are never reported and never
     * removed by completePeerReset. The all-reset flag key lacks the colon of resetPrefix, and is
     * a Boolean anyway, so it is filtered out.
     */
    internal fun pendingPeerResets(): List<ProfileAvatarV2PendingPeerReset> =
        synchronized(authorityLock) {
            preferences.all.entries
                .asSequence()
                .filter { it.key.startsWith(resetPrefix) && it.value is String }
                .mapNotNull { entry ->
                    runCatching {
                        val value = JSONObject(entry.value as String)
                        ProfileAvatarV2PendingPeerReset(
                            walletScope = requireNotNull(normalizedScope(value.getString("wallet_scope"))),
                            peerAddress = normalizedAddress(value.getString("peer_address")).also {
                                require(it.isNotEmpty())
                            },
                            removeActiveAvatarBinding =
                                value.getBoolean("remove_active_avatar_binding")
                        )
                    }.getOrNull()
                }
                .distinctBy { it.walletScope to it.peerAddress }
                .sortedWith(compareBy({ it.walletScope }, { it.peerAddress }))
                .toList()
        }

    /**
     * Removes only the reset marker. Whatever the reset was meant to clear must be done by the
     * caller before this call.
     */
    internal fun completePeerReset(walletScope: String, peerAddress: String): Boolean =
        synchronized(authorityLock) {
            val scope = normalizedScope(walletScope) ?: return false
            val address = normalizedAddress(peerAddress).takeIf(String::isNotEmpty) ?: return false
            preferences.edit().remove(resetKey(scope, address)).commit()
        }

    /**
     * An Android Editor applies clear() before its puts whatever the call order, so the flag and
     * the saved installation id survive the wipe.
     */
    internal fun beginAllPeerAuthorityReset(): Boolean = synchronized(authorityLock) {
        val installationInstanceId = preferences.getString(installationInstanceKey, null)
        val edit = preferences.edit().clear().putBoolean(allResetPendingKey, true)
        if (installationInstanceId != null) edit.putString(installationInstanceKey, installationInstanceId)
        edit.commit()
    }

    /**
     * While this flag is true, recordFor returns null and every observe method rejects its input.
     */
    internal fun isAllPeerAuthorityResetPending(): Boolean = synchronized(authorityLock) {
        preferences.getBoolean(allResetPendingKey, false)
    }

    internal fun completeAllPeerAuthorityReset(): Boolean = synchronized(authorityLock) {
        preferences.edit().remove(allResetPendingKey).commit()
    }

    /**
     * A stored value that fails to parse counts as no evidence, so the next valid input wins the
     * ordering check.
     */
    private fun evidenceFor(walletScope: String, peerAddress: String): ProfileAvatarV2CapabilityEvidence? {
        val raw = preferences.getString(evidenceKey(walletScope, peerAddress), null) ?: return null
        return runCatching { ProfileAvatarV2CapabilityEvidence.fromJson(JSONObject(raw)) }.getOrNull()
    }

    private fun peerKey(walletScope: String, address: String): String =
        "peer:${authorityDigest(walletScope, address)}"

    private fun evidenceKey(walletScope: String, address: String): String =
        "evidence:${authorityDigest(walletScope, address)}"

    private fun controlEvidenceKey(walletScope: String, address: String): String =
        "control_evidence:${authorityDigest(walletScope, address)}"

    private fun contactEvidenceKey(walletScope: String, address: String): String =
        "contact_evidence:${authorityDigest(walletScope, address)}"

    private fun resetKey(walletScope: String, address: String): String =
        "reset:${authorityDigest(walletScope, address)}"

    /**
     * The NUL separator keeps ("a", "bc") and ("ab", "c") apart, and normalizedScope rejects
     * control characters, so a scope cannot contain it.
     */
    private fun authorityDigest(walletScope: String, address: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$walletScope\u0000$address".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * 90 days is 7,776,000,000 ms; acks, controls and contact evidence all use this as their
         * limit on age and expiry span.
         */
        internal const val maximumCapabilityAgeMillis: Long = 90L * 24L * 60L * 60L * 1_000L

        const val advertisedCapabilityTtlMillis = maximumCapabilityAgeMillis

        /**
         * Holds the one name that marks an ack as positive in
         * observeAuthenticatedCapabilityAckTransition.
         */
        fun advertisedCapabilitiesJson(): JSONArray =
            JSONArray().put("profile_avatar_pull_v2")

        /**
         * Renaming this file name leaves all stored authority behind in the old file.
         */
        const val preferencesName = "alnemex_profile_avatar_v2_capabilities_device"
        private const val installationInstanceKey = "installation_instance_id"
        private const val evidencePrefix = "evidence:"
        private const val controlEvidencePrefix = "control_evidence:"
        private const val contactEvidencePrefix = "contact_evidence:"
        private const val resetPrefix = "reset:"
        private const val allResetPendingKey = "reset_all_pending"
        private const val capabilityAckVersion = 1L
        private const val capabilityAckType = "alnemex_capability_ack_v1"
        /**
         * Neither marker is 64-hex, so neither can equal a real SHA-256 digest.
         */
        private const val legacyPositiveEvidenceDigest = "legacy-positive-record"
        private const val legacyNegativeInstanceId = "legacy-no-avatar-v2"

        // Protocol payloads need a little tolerance for capture/network skew, but durable
        // authority must never become meaningfully effective in the future.
        private const val allowedClockSkewMillis = 10L * 60L * 1_000L
        /**
         * Only lowercase letters match, which is why callers lowercase a digest before testing it.
         */
        private val sha256HexPattern = Regex("^[0-9a-f]{64}$")
        /**
         * Kept in the companion, so every store instance in the process shares this one lock.
         */
        private val authorityLock = Any()
    }
}

/**
 * These keys must match the ones pendingPeerResets parses, or the stored reset is silently
 * skipped.
 */
private fun ProfileAvatarV2PendingPeerReset.toJson(): JSONObject =
    JSONObject()
        .put("wallet_scope", walletScope)
        .put("peer_address", peerAddress)
        .put("remove_active_avatar_binding", removeActiveAvatarBinding)

internal fun isProfileAvatarV2InboundControlEligible(capability: ProfileAvatarV2PeerCapability): Boolean =
    capability == ProfileAvatarV2PeerCapability.Confirmed

/**
 * Trims the value and lowercases it with Locale.US, so " Main " becomes "main". It returns null
 * when the result is empty, longer than 256 chars or contains any ISO control character.
 */
private fun normalizedScope(value: String): String? {
    val normalized = value.trim().lowercase(Locale.US)
    if (normalized.isEmpty() || normalized.length > 256 || normalized.any(Char::isISOControl)) {
        return null
    }
    return normalized
}

/**
 * A length can never be negative, so this range check only caps the array at 64 entries. Each
 * entry must be a non-empty String of at most 128 UTF-8 bytes, and duplicates collapse, so ["a",
 * "a"] gives {"a"}.
 */
private fun validatedCapabilitySet(array: JSONArray?): Set<String>? {
    if (array == null || array.length() !in 0..64) {
        return null
    }
    val values = linkedSetOf<String>()
    for (index in 0 until array.length()) {
        val value = array.opt(index) as? String ?: return null
        if (value.isEmpty() || value.toByteArray(Charsets.UTF_8).size > 128) {
            return null
        }
        values += value
    }
    return values
}

/**
 * The names are sorted and joined with NUL, so the digest does not depend on set order.
 */
private fun capabilitySetDigest(capabilities: Set<String>): String {
    val canonical = capabilities.sorted().joinToString(separator = "\u0000")
    return MessageDigest.getInstance("SHA-256")
        .digest(canonical.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * Returns null for absent, null, decimal or string values. A payload value of 1.0 is rejected even
 * though it equals 1.
 */
private fun strictLong(json: JSONObject, name: String): Long? {
    if (!json.has(name) || json.isNull(name)) return null
    return when (val value = json.get(name)) {
        is Byte -> value.toLong()
        is Short -> value.toLong()
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }
}

/**
 * A saturating add that assumes delta is not negative; for example, Long.MAX_VALUE - 10 plus 90
 * days gives Long.MAX_VALUE.
 */
private fun safeAddCapabilityMillis(value: Long, delta: Long): Long {
    return if (value > Long.MAX_VALUE - delta) Long.MAX_VALUE else value + delta
}
