/*
 * Stores fast local finalization handoffs, per-message owner provenance records and dependency
 * outcome records as JSON strings in one private SharedPreferences file, each kind under its own
 * key prefix followed by the sha256Hex of its identity fields. Every suspending operation switches
 * to Dispatchers.IO and runs under one process-wide Mutex, so no two read-check-write sequences
 * interleave. prepare writes a handoff and its message owner record after identity, capacity and
 * outcome-slot checks. rebindAwaitingDependency and transition then replace the handoff
 * compare-and-set style, and the remove methods delete records, first clearing a backup exclusion
 * for transient-control ones. Dependency outcomes are bounded by age and count: the prune and
 * reserve helpers evict unreferenced records and keep those a stored handoff still points at.
 */
package com.alnemex.android.fast

import android.content.Context
import com.alnemex.android.backup.AlneMexAvatarV2FastBackupExclusionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Implements FastLocalFinalizationHandoffStore on SharedPreferences. Rejections and failed commits
 * come back as false or null rather than exceptions, except for prepare's state precondition.
 */
internal class SharedPreferencesFastLocalFinalizationHandoffStore(
    context: Context,
) : FastLocalFinalizationHandoffStore {
    /**
     * The application context is kept because it is what the backup exclusion store receives on
     * transient-control removals.
     */
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    /**
     * Returns true only when the handoff and its owner record were both committed. It returns
     * false on an identity clash, a full limit or a failed outcome reservation.
     */
    override suspend fun prepare(handoff: FastLocalFinalizationHandoff): Boolean {
        require(handoff.state == FastLocalFinalizationHandoffState.AwaitingTransport)
        return withContext(Dispatchers.IO) {
            preferencesMutex.withLock {
                // Pruning runs before any counting so that expired outcomes do not occupy slots
                // when ensureDependencyOutcomeReservationLocked checks the limits further down.
                pruneDependencyOutcomesLocked()
                val key = preferenceKey(handoff)
                val existing = preferences.getString(key, null)?.let(::decodeHandoff)
                // The key hashes authority and id, so a stored record here whose sameIdentity
                // check fails is a conflicting handoff and is left untouched. A matching one falls
                // through and is rewritten with the new contents.
                if (existing != null && !existing.sameIdentity(handoff)) {
                    return@withLock false
                }
                val candidateMessageOwner = handoff.toMessageOwnerProvenance()
                // Owner records are keyed by message id alone, not by authority, so one id can
                // carry only one owner record. A handoff from an authority that does not match it
                // is refused.
                val messageOwnerKey = messageOwnerPreferenceKey(handoff.fastMessageId)
                val existingMessageOwner = preferences.getString(messageOwnerKey, null)
                    ?.let(::decodeMessageOwnerProvenance)
                if (existingMessageOwner != null && !existingMessageOwner.matches(handoff)) {
                    return@withLock false
                }
                // A new message owner record must fit into the global and per-authority limits.
                if (existingMessageOwner == null) {
                    val ownerProvenanceRecords = preferences.all.asSequence()
                        .filter { it.key.startsWith(messageOwnerPreferenceKeyPrefix) }
                        .mapNotNull { (it.value as? String)?.let(::decodeMessageOwnerProvenance) }
                        .toList()
                    if (ownerProvenanceRecords.size >= maxPersistedMessageOwnersGlobal) {
                        return@withLock false
                    }
                    if (ownerProvenanceRecords.count { it.authority == handoff.authority } >=
                        maxPersistedMessageOwnersPerAuthority
                    ) {
                        return@withLock false
                    }
                }
                // Only a brand-new handoff key is counted against the per-authority cap, so
                // re-preparing an existing handoff never hits it. Example: with 511 stored
                // handoffs for the authority the new one is accepted, and at 512 it is refused.
                val additionalAuthorityRecords = if (existing == null) {
                    preferences.all.asSequence()
                        .filter { it.key.startsWith(preferenceKeyPrefix) }
                        .mapNotNull { (it.value as? String)?.let(::decodeHandoff) }
                        .count { it.authority == handoff.authority }
                } else {
                    0
                }
                if (additionalAuthorityRecords >= maximumEntryCountPerAuthority) {
                    return@withLock false
                }
                // This may evict old unreferenced outcome records and commit those removals
                // itself, before the handoff write below.
                if (!ensureDependencyOutcomeReservationLocked(handoff)) return@withLock false
                // One editor and one commit carry both records, so the handoff and its owner
                // record are persisted together.
                preferences.edit()
                    .putString(key, encodeHandoff(handoff))
                    .putString(messageOwnerKey, encodeMessageOwnerProvenance(candidateMessageOwner))
                    .commit()
            }
        }
    }

    /**
     * Reads without pruning. An empty normalized id returns null without touching storage.
     */
    override suspend fun get(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String,
    ): FastLocalFinalizationHandoff? = withContext(Dispatchers.IO) {
        preferencesMutex.withLock {
            val normalizedId = fastMessageId.normalizedFinalizationValue()
            if (normalizedId.isEmpty()) return@withLock null
            // The decoded record must name the requested authority and the normalized id exactly.
            // A record whose stored fields differ from the key it was found under is treated as
            // absent.
            preferences.getString(preferenceKey(authority, normalizedId), null)
                ?.let(::decodeHandoff)
                ?.takeIf { it.authority == authority && it.fastMessageId == normalizedId }
        }
    }

    /**
     * Replaces the blocker id and required peer address of a handoff still awaiting transport. It
     * returns the stored result, or null if the record changed, the reservation failed or the
     * commit failed.
     */
    override suspend fun rebindAwaitingDependency(
        expected: FastLocalFinalizationHandoff,
        blockedByFastMessageId: String?,
        requiredConnectedPeerAddress: String?,
    ): FastLocalFinalizationHandoff? = withContext(Dispatchers.IO) {
        preferencesMutex.withLock {
            val key = preferenceKey(expected)
            val current = preferences.getString(key, null)
                ?.let(::decodeHandoff)
            // A handoff that was already transitioned or replaced by another identity makes this a
            // no-op returning null, so callers must re-read before retrying.
            if (
                current == null ||
                !current.sameIdentity(expected) ||
                current.state != FastLocalFinalizationHandoffState.AwaitingTransport
            ) {
                return@withLock null
            }

            // Each value is normalized and then dropped to null if it comes out empty. A blocker
            // equal to the handoff's own id is also dropped, so a handoff never waits on itself.
            val rebound = current.copy(
                blockedByFastMessageId = blockedByFastMessageId
                    ?.normalizedFinalizationValue()
                    ?.takeIf { it.isNotEmpty() && it != current.fastMessageId },
                requiredConnectedPeerAddress = requiredConnectedPeerAddress
                    ?.normalizedFinalizationValue()
                    ?.takeIf { it.isNotEmpty() },
            )
            // The new blocker needs an outcome slot before the handoff may point at it. Once
            // stored, the pointed-at outcome key becomes unevictable.
            if (!ensureDependencyOutcomeReservationLocked(rebound)) return@withLock null
            if (preferences.edit().putString(key, encodeHandoff(rebound)).commit()) {
                rebound
            } else {
                null
            }
        }
    }

    /**
     * Compare-and-set on state: the stored state must still equal expected.state. Any nextState is
     * accepted, including the same state, and no transition order is enforced here.
     */
    override suspend fun transition(
        expected: FastLocalFinalizationHandoff,
        nextState: FastLocalFinalizationHandoffState,
    ): FastLocalFinalizationHandoff? = withContext(Dispatchers.IO) {
        preferencesMutex.withLock {
            val key = preferenceKey(expected)
            val current = preferences.getString(key, null)
                ?.let(::decodeHandoff)
            if (
                current == null ||
                !current.sameIdentity(expected) ||
                current.state != expected.state
            ) {
                return@withLock null
            }

            val updated = current.copy(state = nextState)
            if (preferences.edit().putString(key, encodeHandoff(updated)).commit()) {
                updated
            } else {
                null
            }
        }
    }

    /**
     * Scans every handoff key and decodes each one. Corrupt entries are skipped silently rather
     * than removed.
     */
    override suspend fun listForAuthority(
        authority: FastLocalFinalizationAuthority,
    ): List<FastLocalFinalizationHandoff> = withContext(Dispatchers.IO) {
        preferencesMutex.withLock {
            pruneDependencyOutcomesLocked()
            preferences.all.asSequence()
                .filter { it.key.startsWith(preferenceKeyPrefix) }
                .mapNotNull { (it.value as? String)?.let(::decodeHandoff) }
                .filter { it.authority == authority }
                .sortedWith(
                    compareBy<FastLocalFinalizationHandoff> { it.createdAtMillis }
                        .thenBy { it.fastMessageId }
                )
                .toList()
        }
    }

    /**
     * Idempotent: a missing record counts as removed. The message owner record is left in place
     * and has its own removal method.
     */
    override suspend fun remove(handoff: FastLocalFinalizationHandoff): Boolean =
        withContext(Dispatchers.IO) {
            preferencesMutex.withLock {
                val key = preferenceKey(handoff)
                val current = preferences.getString(key, null)
                    ?.let(::decodeHandoff)
                    ?: return@withLock true
                if (!current.sameIdentity(handoff)) return@withLock false
                // For transient-control handoffs the backup exclusion must be cleared first. If
                // that fails the handoff stays stored, so a later retry can still find its id.
                if (current.transientControl) {
                    if (!AlneMexAvatarV2FastBackupExclusionStore.remove(appContext, current.fastMessageId)) {
                        return@withLock false
                    }
                }
                preferences.edit().remove(key).commit()
            }
        }

    /**
     * Lookup is by message id only. The decoded record's id must equal the normalized request id.
     */
    override suspend fun messageOwnerProvenance(
        fastMessageId: String,
    ): FastLocalMessageOwnerProvenance? = withContext(Dispatchers.IO) {
        preferencesMutex.withLock {
            val normalizedId = fastMessageId.normalizedFinalizationValue()
            if (normalizedId.isEmpty()) return@withLock null
            preferences.getString(messageOwnerPreferenceKey(normalizedId), null)
                ?.let(::decodeMessageOwnerProvenance)
                ?.takeIf { it.fastMessageId == normalizedId }
        }
    }

    /**
     * Returns true when nothing is stored, false when a different owner is stored, and otherwise
     * the result of the delete commit.
     */
    override suspend fun removeMessageOwnerProvenance(
        expected: FastLocalMessageOwnerProvenance,
    ): Boolean = withContext(Dispatchers.IO) {
        preferencesMutex.withLock {
            val key = messageOwnerPreferenceKey(expected.fastMessageId)
            val current = preferences.getString(key, null)
                ?.let(::decodeMessageOwnerProvenance)
                ?: return@withLock true
            if (!current.sameIdentity(expected)) return@withLock false
            preferences.edit().remove(key).commit()
        }
    }

    /**
     * Deletes both the handoff and the owner record for a deleted message in one commit.
     * Dependency outcome records are not touched here.
     */
    override suspend fun removeForDeletedMessage(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String,
    ): Boolean = withContext(Dispatchers.IO) {
        preferencesMutex.withLock {
            val id = fastMessageId.normalizedFinalizationValue()
            // An empty id is reported as failure rather than as nothing to remove, unlike remove,
            // which returns true on absence.
            if (id.isEmpty()) {
                return@withLock false
            }
            val handoffKey = preferenceKey(authority, id)
            val handoff = preferences.getString(handoffKey, null)?.let { decodeHandoff(it) }
            // A record found under this key but carrying another authority or id blocks the whole
            // deletion, so nothing foreign is removed.
            if (
                handoff != null &&
                (handoff.authority != authority || handoff.fastMessageId != id)
            ) {
                return@withLock false
            }
            val ownerKey = messageOwnerPreferenceKey(id)
            val owner = preferences.getString(ownerKey, null)?.let { decodeMessageOwnerProvenance(it) }
            if (
                owner != null &&
                (owner.authority != authority || owner.fastMessageId != id)
            ) {
                return@withLock false
            }
            // If either record is transient-control, the exclusion is cleared first. The &&
            // short-circuit skips the preference removal when that fails.
            if (
                (handoff?.transientControl == true) ||
                (owner?.transientControl == true)
            ) {
                val excluded = AlneMexAvatarV2FastBackupExclusionStore.remove(appContext, id)
                return@withLock excluded && preferences.edit()
                    .remove(handoffKey)
                    .remove(ownerKey)
                    .commit()
            }
            preferences.edit()
                .remove(handoffKey)
                .remove(ownerKey)
                .commit()
        }
    }

    /**
     * Write-once per key: an existing record is never overwritten. A repeat call reports true only
     * if it carries the same outcome.
     */
    override suspend fun recordDependencyOutcome(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String,
        outcome: FastLocalFinalizationDependencyOutcome,
        observedAtMillis: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        val record = FastLocalFinalizationDependencyOutcomeRecord(
            authority = authority,
            fastMessageId = fastMessageId.normalizedFinalizationValue(),
            outcome = outcome,
            observedAtMillis = observedAtMillis.coerceAtLeast(1),
        )
        preferencesMutex.withLock {
            pruneDependencyOutcomesLocked()
            val key = dependencyOutcomePreferenceKey(authority, record.fastMessageId)
            val existing = preferences.getString(key, null)?.let(::decodeDependencyOutcome)
            when {
                existing != null -> {
                    existing.authority == authority &&
                        existing.fastMessageId == record.fastMessageId &&
                        existing.outcome == outcome
                }
                // A new record is written only after a slot has been reserved, which may first
                // commit evictions of the oldest unreferenced outcomes.
                reserveDependencyOutcomeSlotLocked(authority, key) ->
                    preferences.edit()
                        .putString(key, encodeDependencyOutcome(record))
                        .commit()
                else -> false
            }
        }
    }

    /**
     * Prunes before reading, so an expired, unreferenced outcome reads as null rather than as its
     * stale value.
     */
    override suspend fun dependencyOutcome(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String,
    ): FastLocalFinalizationDependencyOutcome? = withContext(Dispatchers.IO) {
        val normalizedId = fastMessageId.normalizedFinalizationValue()
        if (normalizedId.isEmpty()) return@withContext null

        preferencesMutex.withLock {
            pruneDependencyOutcomesLocked()
            preferences.getString(dependencyOutcomePreferenceKey(authority, normalizedId), null)
                ?.let(::decodeDependencyOutcome)
                ?.takeIf {
                    it.authority == authority &&
                        it.fastMessageId == normalizedId
                }
                ?.outcome
        }
    }

    /**
     * Handoff keys use the handoff's fields as stored, without normalizing them again.
     */
    private fun preferenceKey(handoff: FastLocalFinalizationHandoff): String {
        return preferenceKey(handoff.authority, handoff.fastMessageId)
    }

    private fun preferenceKey(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String,
    ): String {
        // The NUL separator keeps fields from running together: id "ab" with owner "c" and id "a"
        // with owner "bc" hash to different keys.
        val identity = listOf(
            fastMessageId,
            authority.ownerAddress,
            authority.walletBindingHash,
            authority.walletRevision.toString(),
        ).joinToString(separator = "\u0000")
        return "$preferenceKeyPrefix${identity.sha256Hex()}"
    }

    /**
     * putOpt leaves out null optional values, and decodeHandoff reads a missing key as null, so
     * absent and null round-trip the same way.
     */
    private fun encodeHandoff(handoff: FastLocalFinalizationHandoff): String =
        JSONObject()
            .put("schema", handoffSchemaVersion)
            .put("fast_message_id", handoff.fastMessageId)
            .put("owner_address", handoff.authority.ownerAddress)
            .put("wallet_binding_hash", handoff.authority.walletBindingHash)
            .put("wallet_revision", handoff.authority.walletRevision)
            .put("wire_sender_address", handoff.wireSenderAddress)
            .put("wire_recipient_address", handoff.wireRecipientAddress)
            .put("reference_attachment", handoff.referenceAttachment)
            .put("transient_control", handoff.transientControl)
            .put("state", handoff.state.wireValue)
            .put("created_at_millis", handoff.createdAtMillis)
            .putOpt("semantic_dedupe_key", handoff.semanticDedupeKey)
            .putOpt("blocked_by_fast_message_id", handoff.blockedByFastMessageId)
            .putOpt("required_connected_peer_address", handoff.requiredConnectedPeerAddress)
            .putOpt("capability_advertisement_instance_id", handoff.capabilityAdvertisementInstanceId)
            .toString()

    // Corrupt or foreign records decode to null and are treated as absent.
    private fun decodeHandoff(raw: String): FastLocalFinalizationHandoff? = runCatching {
        val json = JSONObject(raw)
        // Any schema other than handoffSchemaVersion, or a missing one, makes the record count as
        // absent instead of being misread.
        if (json.strictPersistedLong("schema") != handoffSchemaVersion.toLong()) {
            return@runCatching null
        }
        // isNull is true for both a missing key and JSON null, so either reads as a null optional
        // field.
        fun optional(name: String): String? = if (json.isNull(name)) null else json.getString(name)
        FastLocalFinalizationHandoff(
            fastMessageId = json.getString("fast_message_id"),
            authority = FastLocalFinalizationAuthority(
                ownerAddress = json.getString("owner_address"),
                walletBindingHash = json.getString("wallet_binding_hash"),
                walletRevision = json.strictPersistedLong("wallet_revision")
                    ?: return@runCatching null,
            ),
            wireSenderAddress = json.getString("wire_sender_address"),
            wireRecipientAddress = json.getString("wire_recipient_address"),
            referenceAttachment = json.getBoolean("reference_attachment"),
            transientControl = json.getBoolean("transient_control"),
            state = FastLocalFinalizationHandoffState.fromWireValue(json.getString("state"))
                ?: return@runCatching null,
            createdAtMillis = json.strictPersistedLong("created_at_millis")
                ?: return@runCatching null,
            semanticDedupeKey = optional("semantic_dedupe_key"),
            blockedByFastMessageId = optional("blocked_by_fast_message_id"),
            requiredConnectedPeerAddress = optional("required_connected_peer_address"),
            capabilityAdvertisementInstanceId = optional("capability_advertisement_instance_id"),
        )
    }.getOrNull()

    /**
     * Keyed by message id only, with no authority, which is what makes the owner record unique per
     * message across authorities.
     */
    private fun messageOwnerPreferenceKey(fastMessageId: String): String =
        "$messageOwnerPreferenceKeyPrefix${fastMessageId.sha256Hex()}"

    /**
     * The owner record copies the sender, recipient and transient flag of the handoff, and takes
     * the handoff's creation time as its recorded time.
     */
    private fun FastLocalFinalizationHandoff.toMessageOwnerProvenance():
        FastLocalMessageOwnerProvenance =
        FastLocalMessageOwnerProvenance(
            fastMessageId = fastMessageId,
            authority = authority,
            wireSenderAddress = wireSenderAddress,
            wireRecipientAddress = wireRecipientAddress,
            transientControl = transientControl,
            recordedAtMillis = createdAtMillis,
        )

    private fun encodeMessageOwnerProvenance(
        provenance: FastLocalMessageOwnerProvenance,
    ): String {
        return JSONObject()
            .put("schema", messageOwnerSchemaVersion)
            .put("fast_message_id", provenance.fastMessageId)
            .put("owner_address", provenance.authority.ownerAddress)
            .put("wallet_binding_hash", provenance.authority.walletBindingHash)
            .put("wallet_revision", provenance.authority.walletRevision)
            .put("wire_sender_address", provenance.wireSenderAddress)
            .put("wire_recipient_address", provenance.wireRecipientAddress)
            .put("transient_control", provenance.transientControl)
            .put("recorded_at_millis", provenance.recordedAtMillis)
            .toString()
    }

    /**
     * Stricter than decodeHandoff: the key set must match exactly, every string field must really
     * be a String, and the flag must be a Boolean. Values are normalized on the way in.
     */
    private fun decodeMessageOwnerProvenance(
        raw: String,
    ): FastLocalMessageOwnerProvenance? {
        return runCatching {
            val json = JSONObject(raw)
            // An extra or missing key, such as an older layout's record, rejects the record
            // outright.
            if (json.keys().asSequence().toSet() != messageOwnerKeys) {
                return@runCatching null
            }
            if (json.strictPersistedLong("schema") != messageOwnerSchemaVersion.toLong()) {
                return@runCatching null
            }
            if (messageOwnerStringKeys.any { json.opt(it) !is String }) {
                return@runCatching null
            }
            if (json.opt("transient_control") !is Boolean) {
                return@runCatching null
            }
            val authority = FastLocalFinalizationAuthority(
                ownerAddress = json.getString("owner_address").normalizedFinalizationValue(),
                walletBindingHash = json.getString("wallet_binding_hash").normalizedFinalizationValue(),
                walletRevision = json.strictPersistedLong("wallet_revision")
                    ?: return@runCatching null,
            )
            FastLocalMessageOwnerProvenance(
                fastMessageId = json.getString("fast_message_id").normalizedFinalizationValue(),
                authority = authority,
                wireSenderAddress = json.getString("wire_sender_address")
                    .normalizedFinalizationValue(),
                wireRecipientAddress = json.getString("wire_recipient_address")
                    .normalizedFinalizationValue(),
                transientControl = json.getBoolean("transient_control"),
                recordedAtMillis = json.strictPersistedLong("recorded_at_millis")
                    ?: return@runCatching null,
            )
        }.getOrNull()
    }

    /**
     * The identity composition is the same as for handoff keys, but the different prefix keeps the
     * outcome for a message separate from its handoff entry.
     */
    private fun dependencyOutcomePreferenceKey(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String,
    ): String {
        val identity = listOf(
            fastMessageId,
            authority.ownerAddress,
            authority.walletBindingHash,
            authority.walletRevision.toString(),
        ).joinToString(separator = "\u0000")
        return "$dependencyOutcomePreferenceKeyPrefix${identity.sha256Hex()}"
    }

    private fun encodeDependencyOutcome(
        record: FastLocalFinalizationDependencyOutcomeRecord,
    ): String {
        return JSONObject()
            .put("schema", dependencyOutcomeSchemaVersion)
            .put("fast_message_id", record.fastMessageId)
            .put("owner_address", record.authority.ownerAddress)
            .put("wallet_binding_hash", record.authority.walletBindingHash)
            .put("wallet_revision", record.authority.walletRevision)
            .put("outcome", record.outcome.wireValue)
            .put("observed_at_millis", record.observedAtMillis)
            .toString()
    }

    /**
     * Uses the same exact-key-set and type checks as owner records. An unknown outcome wire value
     * also rejects the record.
     */
    private fun decodeDependencyOutcome(
        raw: String,
    ): FastLocalFinalizationDependencyOutcomeRecord? {
        return runCatching {
            val json = JSONObject(raw)
            if (json.keys().asSequence().toSet() != dependencyOutcomeKeys) {
                return@runCatching null
            }
            if (
                json.strictPersistedLong("schema") !=
                dependencyOutcomeSchemaVersion.toLong()
            ) {
                return@runCatching null
            }
            if (dependencyOutcomeStringKeys.any { json.opt(it) !is String }) {
                return@runCatching null
            }
            val authority = FastLocalFinalizationAuthority(
                ownerAddress = json.getString("owner_address").normalizedFinalizationValue(),
                walletBindingHash = json.getString("wallet_binding_hash")
                    .normalizedFinalizationValue(),
                walletRevision = json.strictPersistedLong("wallet_revision")
                    ?: return@runCatching null,
            )
            FastLocalFinalizationDependencyOutcomeRecord(
                authority = authority,
                fastMessageId = json.getString("fast_message_id").normalizedFinalizationValue(),
                outcome = FastLocalFinalizationDependencyOutcome.fromWireValue(
                    json.getString("outcome"),
                ) ?: return@runCatching null,
                observedAtMillis = json.strictPersistedLong("observed_at_millis")
                    ?: return@runCatching null,
            )
        }.getOrNull()
    }

    // Drops undecodable outcomes and unreferenced ones that are too old or too far in the future.
    private fun pruneDependencyOutcomesLocked() {
        // Example with now = 10,000,000,000: records observed before 7,408,000,000 (30 days back)
        // or after 10,000,300,000 (5 minutes ahead) expire unless a handoff references them.
        val now = System.currentTimeMillis().coerceAtLeast(1L)
        val minimumObservedAt = now - maximumDependencyOutcomeAgeMillis
        val maximumObservedAt = now + maximumFutureSkewMillis
        // Only blocker ids count as references here. Keys reserved only for a handoff's own
        // semantic dedupe id can still age out.
        val referencedOutcomeKeys = referencedDependencyOutcomeKeysLocked()
        val expiredKeys = preferences.all.asSequence()
            .filter { it.key.startsWith(dependencyOutcomePreferenceKeyPrefix) }
            .mapNotNull { entry ->
                val record = (entry.value as? String)
                    ?.let(::decodeDependencyOutcome)
                    ?: return@mapNotNull entry.key
                val expired = entry.key !in referencedOutcomeKeys && (
                    record.observedAtMillis < minimumObservedAt ||
                        record.observedAtMillis > maximumObservedAt
                    )
                entry.key.takeIf { expired }
            }
            .toList()
        // When nothing expired, no editor is opened and no commit is written.
        if (expiredKeys.isEmpty()) return
        val editor = preferences.edit()
        expiredKeys.forEach(editor::remove)
        editor.commit()
    }

    private fun ensureDependencyOutcomeReservationLocked(
        handoff: FastLocalFinalizationHandoff,
    ): Boolean {
        // A handoff with a semantic dedupe key reserves the slot for its own id. Otherwise it
        // reserves the slot for its blocker. With neither, no slot is needed, and only one of the
        // two keys is checked.
        val ownFastMessageId = if (handoff.semanticDedupeKey != null) {
            handoff.fastMessageId
        } else {
            handoff.blockedByFastMessageId
        } ?: return true
        return reserveDependencyOutcomeSlotLocked(
            handoff.authority,
            dependencyOutcomePreferenceKey(handoff.authority, ownFastMessageId),
        )
    }

    // Makes room for the candidate outcome key by evicting the oldest unreferenced outcomes
    // until both the per-authority and the global limits are respected.
    private fun reserveDependencyOutcomeSlotLocked(
        authority: FastLocalFinalizationAuthority,
        candidateKey: String,
    ): Boolean {
        val handoffs = preferences.all.asSequence()
            .filter { it.key.startsWith(preferenceKeyPrefix) }
            .mapNotNull { (it.value as? String)?.let(::decodeHandoff) }
            .toList()
        // Collects every outcome key that stored handoffs reserve, with its authority. These count
        // as occupied even before any outcome record exists for them.
        val reservationAuthorities = handoffs
            .flatMap { handoff ->
                buildList {
                    if (handoff.semanticDedupeKey != null) {
                        add(
                            dependencyOutcomePreferenceKey(
                                handoff.authority,
                                handoff.fastMessageId,
                            ) to handoff.authority
                        )
                    }
                    handoff.blockedByFastMessageId?.let { blockerId ->
                        add(
                            dependencyOutcomePreferenceKey(
                                handoff.authority,
                                blockerId,
                            ) to handoff.authority
                        )
                    }
                }
            }
            .toMap(linkedMapOf())
        val outcomeRecords = preferences.all.asSequence()
            .filter { it.key.startsWith(dependencyOutcomePreferenceKeyPrefix) }
            .mapNotNull { entry ->
                (entry.value as? String)?.let(::decodeDependencyOutcome)?.let {
                    entry.key to it
                }
            }
            .toList()
        // Slots are the existing records plus reserved keys that have no record yet. Neither kind
        // may go over the limits.
        val slots = outcomeRecords.associate { (key, record) -> key to record.authority }
            .toMutableMap()
        reservationAuthorities.forEach { (key, outcomeAuthority) ->
            slots.putIfAbsent(key, outcomeAuthority)
        }
        // A key already present, stored or reserved, needs no new room.
        if (candidateKey in slots) return true

        // Both counts use >=, so on success at least one free slot remains. Example: 512 slots for
        // this authority cause one eviction, bringing it to 511.
        var authorityCount = slots.values.count { it == authority }
        var globalCount = slots.size
        // Outcome records pointed at by any stored handoff are never candidates for eviction.
        val awaitingReferencedKeys = reservationAuthorities.keys +
            referencedDependencyOutcomeKeysLocked()
        val deletable = outcomeRecords
            .filter { (key) -> key !in awaitingReferencedKeys }
            .sortedBy { it.second.observedAtMillis }
            .toMutableList()
        val removedKeys = mutableListOf<String>()
        while (
            (authorityCount >= maximumDependencyOutcomesPerAuthority ||
                globalCount >= maximumDependencyOutcomesGlobal) &&
            deletable.isNotEmpty()
        ) {
            val removeInCurrentAuthority =
                authorityCount >= maximumDependencyOutcomesPerAuthority
            // At the per-authority limit, the oldest deletable record of this authority is taken.
            // If there is none, index 0 evicts the oldest overall, which lowers only the global
            // count.
            val removedIndex = deletable.indexOfFirst {
                !removeInCurrentAuthority || it.second.authority == authority
            }.takeIf { it >= 0 } ?: 0
            val (key, record) = deletable.removeAt(removedIndex)
            if (slots.remove(key) == null) continue
            removedKeys += key
            globalCount -= 1
            if (record.authority == authority) {
                authorityCount -= 1
            }
        }
        // If eviction could not make room, the method returns false and none of the planned
        // removals are committed.
        if (
            authorityCount >= maximumDependencyOutcomesPerAuthority ||
            globalCount >= maximumDependencyOutcomesGlobal
        ) return false
        if (removedKeys.isEmpty()) return true
        val editor = preferences.edit()
        removedKeys.forEach(editor::remove)
        return editor.commit()
    }

    /**
     * Maps each stored handoff's blocker id to its outcome key. Handoffs that do not decode
     * contribute nothing.
     */
    private fun referencedDependencyOutcomeKeysLocked(): Set<String> =
        preferences.all.asSequence()
            .filter { it.key.startsWith(preferenceKeyPrefix) }
            .mapNotNull { (it.value as? String)?.let(::decodeHandoff) }
            .mapNotNull { handoff ->
                handoff.blockedByFastMessageId?.let { blockerId ->
                    dependencyOutcomePreferenceKey(handoff.authority, blockerId)
                }
            }
            .toSet()

    /**
     * Not suspending and not taken under the Mutex, so it reads preferences on the caller's
     * thread. Ids are gathered across all authorities.
     */
    internal fun activeTransientControlIds(): Set<String> =
        preferences.all.asSequence()
            .filter { it.key.startsWith(preferenceKeyPrefix) }
            .mapNotNull { (it.value as? String)?.let(::decodeHandoff) }
            .filter { it.transientControl }
            .map { it.fastMessageId }
            .toSet()

    companion object {
        // Public so that other code can refer to the same preferences file by name.
        const val preferencesName = "alnemex_fast_local_finalization_v1"
        private const val preferenceKeyPrefix = "handoff_v1_"
        private const val messageOwnerPreferenceKeyPrefix = "message_owner_v1_"
        private const val dependencyOutcomePreferenceKeyPrefix = "dependency_outcome_v1_"
        private const val maximumEntryCountPerAuthority = 512
        private const val maximumDependencyOutcomesPerAuthority = 512
        private const val maximumDependencyOutcomesGlobal = 4096
        private const val maxPersistedMessageOwnersPerAuthority = 2048
        private const val maxPersistedMessageOwnersGlobal = 4096
        // 30 days in milliseconds, that is 2,592,000,000.
        private const val maximumDependencyOutcomeAgeMillis = 30L * 24L * 60L * 60L * 1000L
        private const val maximumFutureSkewMillis = 5L * 60L * 1000L
        private const val dependencyOutcomeSchemaVersion = 1
        private const val messageOwnerSchemaVersion = 1
        private const val handoffSchemaVersion = 1
        // Held in the companion object, so every instance in the process shares one lock over the
        // single preferences file.
        private val preferencesMutex = Mutex()
        private val messageOwnerStringKeys = setOf(
            "fast_message_id",
            "owner_address",
            "wallet_binding_hash",
            "wire_sender_address",
            "wire_recipient_address",
        )
        // The exact key set a stored owner record must have, used by the equality check in
        // decodeMessageOwnerProvenance.
        private val messageOwnerKeys = messageOwnerStringKeys + setOf(
            "schema",
            "wallet_revision",
            "transient_control",
            "recorded_at_millis",
        )
        private val dependencyOutcomeStringKeys = setOf(
            "fast_message_id",
            "owner_address",
            "wallet_binding_hash",
            "outcome",
        )
        private val dependencyOutcomeKeys = dependencyOutcomeStringKeys + setOf(
            "schema",
            "wallet_revision",
            "observed_at_millis",
        )
    }
}
