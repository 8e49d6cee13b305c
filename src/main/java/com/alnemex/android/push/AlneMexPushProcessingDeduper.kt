/*
 * Keeps a per-app SharedPreferences ledger of hashed push identities so that one notification is
 * claimed for processing at most once while its records live. `begin` loads the ledger, drops
 * expired records and checks for a physical (message id) match and then a semantic (payload
 * content) match. With no match it stores in-flight records under a fresh claim id and returns
 * that claim. `complete` must later be called with that claim to turn the records into
 * longer-lived complete records, or to drop them. Both entry points run under one lock. Stored
 * state that cannot be read strictly is replaced by an empty ledger under a timed quarantine,
 * during which `begin` reports duplicates and `complete` returns false.
 */
package com.alnemex.android.push

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.protocol.Hashing
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * The in-memory `lock` serializes `begin` and `complete` only within this process; the stored JSON
 * is the shared state between calls.
 */
object AlneMexPushProcessingDeduper {
    const val preferencesName = "alnemex_push_ingress_deduper_v2"
    const val ledgerStorageKey = "claim_ledger_v2"
    const val quarantineStorageKey = "claim_ledger_quarantine_until_millis_v2"
    private const val ledgerVersion = 2
    /**
     * Stored text longer than this is treated as corrupt without being parsed.
     */
    private const val maximumEncodedLedgerChars = 512 * 1024
    private const val maximumClaimIdLength = 128
    /**
     * In-flight claims last 5 minutes, completed physical records 24 hours, completed semantic
     * records 30 days and quarantine 5 minutes. The 48-hour skew is only added when deciding
     * whether a stored deadline is too far ahead to be believable.
     */
    const val inFlightTtlMillis = 5L * 60L * 1000L
    const val physicalTtlMillis = 24L * 60L * 60L * 1000L
    const val semanticTtlMillis = 30L * 24L * 60L * 60L * 1000L
    const val quarantineTtlMillis = 5L * 60L * 1000L
    const val maximumClockSkewMillis = 48L * 60L * 60L * 1000L
    /**
     * The cap applies separately to the physical and semantic lists. Decoding rejects a list above
     * it, and appending at it evicts a completed record.
     */
    const val maximumRecordsPerLedger = 512
    private val lock = Any()
    /**
     * Matches 64 lowercase hex characters, the length of a hex SHA-256 digest. Stored hashes are
     * lowercased before they are tested against it.
     */
    private val hashPattern = Regex("[0-9a-f]{64}")

    /**
     * Checks run in this order: quarantine, missing owner scope, missing semantic key, physical
     * match, semantic match, then capacity. Every rejection returns Duplicate with its reason.
     * Each rejection after the quarantine check still writes back any expiry pruning through
     * `persistIfNeeded`.
     */
    fun begin(
        context: Context,
        payload: AlneMexPushPayload,
        ownerAddress: String?,
        physicalMessageId: String? = null,
        nowMillis: Long = System.currentTimeMillis(),
    ): AlneMexPushIngressBeginResult = synchronized(lock) {
        require(nowMillis >= 0L)
        val preferences = preferences(context)
        val loaded = loadFailClosed(preferences, nowMillis)
        // No write is needed here, because `loadFailClosed` has already stored any change while
        // quarantined.
        if (loaded.isQuarantined(nowMillis)) {
            return AlneMexPushIngressBeginResult.Duplicate(
                AlneMexPushIngressDuplicateReason.Quarantined,
            )
        }
        val ownerScopeHash = ownerScopeHash(ownerAddress, payload)
        if (ownerScopeHash == null) {
            persistIfNeeded(preferences, loaded)
            return AlneMexPushIngressBeginResult.Duplicate(
                AlneMexPushIngressDuplicateReason.MissingOwnerScope,
            )
        }
        val semanticKeyHash = semanticKeyHash(payload, ownerScopeHash)
        // A null key means the payload's type or notification key is blank. Such a payload is
        // reported as a semantic duplicate and never claimed.
        if (semanticKeyHash == null) {
            persistIfNeeded(preferences, loaded)
            return AlneMexPushIngressBeginResult.Duplicate(
                AlneMexPushIngressDuplicateReason.Semantic,
            )
        }
        // The physical key is scoped by owner. A blank or absent message id gives null, and then
        // only semantic matching applies.
        val physicalKeyHash = physicalMessageId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { Hashing.sha256Hex(canonical("alnemex-push-physical-v2", ownerScopeHash, it)) }
        val physicalDuplicate = physicalKeyHash?.let { keyHash ->
            loaded.ledger.physical.firstOrNull { it.keyHash == keyHash }
        }
        // A physical match takes precedence over a semantic one. A match that is still in flight
        // is reported as InFlight rather than as a completed duplicate.
        if (physicalDuplicate != null) {
            persistIfNeeded(preferences, loaded)
            return AlneMexPushIngressBeginResult.Duplicate(
                if (physicalDuplicate.status == RecordStatus.InFlight) {
                    AlneMexPushIngressDuplicateReason.InFlight
                } else {
                    AlneMexPushIngressDuplicateReason.Physical
                },
            )
        }
        val semanticDuplicate = loaded.ledger.semantic.firstOrNull {
            it.keyHash == semanticKeyHash
        }
        if (semanticDuplicate != null) {
            persistIfNeeded(preferences, loaded)
            return AlneMexPushIngressBeginResult.Duplicate(
                if (semanticDuplicate.status == RecordStatus.InFlight) {
                    AlneMexPushIngressDuplicateReason.InFlight
                } else {
                    AlneMexPushIngressDuplicateReason.Semantic
                },
            )
        }

        // Both records carry the same claim id, which `complete` checks to prove that the caller
        // still owns them.
        val claimId = UUID.randomUUID().toString()
        val inFlightDeadline = saturatedDeadline(nowMillis, inFlightTtlMillis)
        // `appendBounded` returns null only when the list is full of in-flight records.
        val semantic = appendBounded(
            records = loaded.ledger.semantic,
            record = Record(
                keyHash = semanticKeyHash,
                status = RecordStatus.InFlight,
                claimId = claimId,
                expiresAtMillis = inFlightDeadline,
            ),
        ) ?: run {
            persistIfNeeded(preferences, loaded)
            return AlneMexPushIngressBeginResult.Duplicate(
                AlneMexPushIngressDuplicateReason.Capacity,
            )
        }
        val physical = if (physicalKeyHash == null) {
            loaded.ledger.physical
        } else {
            appendBounded(
                records = loaded.ledger.physical,
                record = Record(
                    keyHash = physicalKeyHash,
                    status = RecordStatus.InFlight,
                    claimId = claimId,
                    expiresAtMillis = inFlightDeadline,
                ),
            ) ?: run {
                // The new semantic list exists only locally, so a failure here stores neither new
                // record; only pruning from the load is written.
                persistIfNeeded(preferences, loaded)
                return AlneMexPushIngressBeginResult.Duplicate(
                    AlneMexPushIngressDuplicateReason.Capacity,
                )
            }
        }
        // Quarantine was checked to be inactive above, so passing 0 removes the stored quarantine
        // key.
        persist(preferences, Ledger(physical, semantic), quarantineUntilMillis = 0L)
        AlneMexPushIngressBeginResult.Acquired(
            AlneMexPushIngressClaim(
                claimId = claimId,
                physicalKeyHash = physicalKeyHash,
                semanticKeyHash = semanticKeyHash,
            ),
        )
    }

    /**
     * Returns false when quarantined or when the claim no longer owns its records. For example,
     * `begin` at t=0 sets expiry 300000; `complete` at t=400000 finds those records pruned on load
     * and returns false. With `resolved` false the records are removed, so a redelivery can claim
     * again.
     */
    fun complete(
        context: Context,
        claim: AlneMexPushIngressClaim,
        resolved: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        require(nowMillis >= 0L)
        val preferences = preferences(context)
        val loaded = loadFailClosed(preferences, nowMillis)
        if (loaded.isQuarantined(nowMillis)) return false
        val semanticClaim = loaded.ledger.semantic.firstOrNull {
            it.keyHash == claim.semanticKeyHash
        }
        val physicalClaim = claim.physicalKeyHash?.let { keyHash ->
            loaded.ledger.physical.firstOrNull { it.keyHash == keyHash }
        }
        // Both the semantic record and, when present, the physical record must still
        // be held in flight by this claim before either record changes.
        if (!ownedBy(semanticClaim, claim.claimId) ||
            (claim.physicalKeyHash != null && !ownedBy(physicalClaim, claim.claimId))
        ) {
            persistIfNeeded(preferences, loaded)
            return false
        }

        val semantic = loaded.ledger.semantic.filterNot {
            it.keyHash == claim.semanticKeyHash
        } + listOfNotNull(
            if (resolved) {
                Record(
                    keyHash = claim.semanticKeyHash,
                    status = RecordStatus.Complete,
                    claimId = "",
                    expiresAtMillis = saturatedDeadline(nowMillis, semanticTtlMillis),
                )
            } else {
                null
            },
        )

        val physicalKeyHash = claim.physicalKeyHash
        val physical = if (physicalKeyHash == null) {
            loaded.ledger.physical
        } else {
            loaded.ledger.physical.filterNot { it.keyHash == physicalKeyHash } + listOfNotNull(
                if (resolved) {
                    Record(
                        keyHash = physicalKeyHash,
                        status = RecordStatus.Complete,
                        claimId = "",
                        expiresAtMillis = saturatedDeadline(nowMillis, physicalTtlMillis),
                    )
                } else {
                    null
                },
            )
        }
        persist(
            preferences,
            Ledger(
                physical = physical.sortedRecords(),
                semantic = semantic.sortedRecords(),
            ),
            quarantineUntilMillis = 0L,
        )
        true
    }

    /**
     * Returns the live ledger with expired records pruned. `needsWrite` is true when pruning or
     * quarantine cleanup changed the stored form, and the caller performs that write. Any read
     * failure, decode failure or invalid quarantine value persists an empty ledger under
     * quarantine immediately.
     */
    private fun loadFailClosed(
        prefs: SharedPreferences,
        nowMillis: Long,
    ): LoadedLedger {
        val storedResult = runCatching {
            if (prefs.contains(ledgerStorageKey)) {
                // A wrong-type value throws here and takes the fail-closed path
                // instead of being treated as an empty ledger.
                prefs.getString(ledgerStorageKey, null)
            } else {
                null
            }
        }
        // A stored value of the wrong type makes `getLong` throw, and the result becomes a
        // failure.
        val quarantineResult = runCatching {
            if (prefs.contains(quarantineStorageKey)) {
                prefs.getLong(quarantineStorageKey, 0L)
            } else {
                0L
            }
        }
        val stored = storedResult.getOrNull()
        val decoded = when {
            storedResult.isFailure -> null
            stored == null -> Ledger()
            stored.length > maximumEncodedLedgerChars -> null
            else -> decodeStrict(stored, nowMillis)
        }
        val quarantineUntil = quarantineResult.getOrNull()
        // For example, at now=1000000 the bound is 1000000+300000+172800000=174100000. A stored
        // quarantine above this, or below 0, is invalid.
        val maximumDeadline = saturatedDeadline(
            nowMillis = nowMillis,
            horizonMillis = inFlightTtlMillis + maximumClockSkewMillis,
        )
        val quarantineValid = quarantineResult.isSuccess &&
            quarantineUntil != null &&
            quarantineUntil in 0L..maximumDeadline
        if (decoded == null || !quarantineValid) {
            // An unreadable ledger or quarantine value resets to an empty ledger under quarantine.
            val quarantine = if (quarantineValid && quarantineUntil != null && quarantineUntil > nowMillis) {
                quarantineUntil
            } else {
                saturatedDeadline(nowMillis, quarantineTtlMillis)
            }
            persist(prefs, Ledger(), quarantine)
            return LoadedLedger(Ledger(), quarantine, needsWrite = false)
        }

        val live = Ledger(
            physical = decoded.physical.filter { it.expiresAtMillis > nowMillis },
            semantic = decoded.semantic.filter { it.expiresAtMillis > nowMillis },
        )
        // An expired quarantine is normalized to 0, and the mismatch with the stored value marks
        // the ledger for rewrite.
        val activeQuarantine = quarantineUntil?.takeIf { it > nowMillis } ?: 0L
        val encoded = stored.orEmpty()
        // A missing key is compared against the empty-ledger encoding, so a missing key with no
        // live records causes no write.
        val canonicalStored = encoded.takeIf(String::isNotBlank) ?: encode(Ledger())
        // The comparison is textual, so pruning, or any stored text that differs from this
        // encoder's output, triggers a rewrite.
        val needsWrite = encode(live) != canonicalStored || quarantineUntil != activeQuarantine
        val loaded = LoadedLedger(live, activeQuarantine, needsWrite)
        // Callers return early when quarantined without calling `persistIfNeeded`, so the pruned
        // state is written here.
        if (loaded.isQuarantined(nowMillis) && loaded.needsWrite) {
            persist(prefs, live, activeQuarantine)
            return loaded.copy(needsWrite = false)
        }
        return loaded
    }

    /**
     * Any deviation makes the whole ledger null, which the caller treats as corruption. The
     * version must be a JSON integer equal to 2; the string "2" is rejected.
     */
    private fun decodeStrict(raw: String, nowMillis: Long): Ledger? {
        val decoded = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val exactFields = hasExactly(decoded, "version", "physical", "semantic")
        val version = when (val rawVersion = decoded.opt("version")) {
            is Int -> rawVersion
            is Long -> rawVersion.toInt().takeIf { it.toLong() == rawVersion }
            else -> null
        }
        val physicalArray = decoded.opt("physical") as? JSONArray
        val semanticArray = decoded.opt("semantic") as? JSONArray
        if (!exactFields ||
            version != ledgerVersion ||
            physicalArray == null ||
            semanticArray == null
        ) {
            return null
        }
        val physical = decodeRecords(physicalArray, RecordKind.Physical, nowMillis)
            ?: return null
        val semantic = decodeRecords(semanticArray, RecordKind.Semantic, nowMillis)
            ?: return null
        return Ledger(physical = physical, semantic = semantic)
    }

    /**
     * The first bad record rejects the whole list. Expired records are still accepted here and are
     * pruned by the caller.
     */
    private fun decodeRecords(
        array: JSONArray,
        recordKind: RecordKind,
        nowMillis: Long,
    ): List<Record>? {
        if (array.length() > maximumRecordsPerLedger) return null
        val records = ArrayList<Record>(array.length())
        val seen = HashSet<String>(array.length())
        for (index in 0 until array.length()) {
            val item = array.opt(index) as? JSONObject ?: return null
            if (!hasExactly(item, "key_hash", "status", "claim_id", "expires_at_millis")) {
                return null
            }
            // The hash is trimmed and lowercased before matching, so an uppercase stored hash is
            // accepted and stored back lowercased.
            val keyHash = (item.opt("key_hash") as? String)
                ?.trim()
                ?.lowercase(Locale.ROOT)
                ?.takeIf(hashPattern::matches)
                ?: return null
            // A repeated hash within one list is treated as corruption, because lookups assume
            // each hash appears at most once.
            if (!seen.add(keyHash)) return null
            val status = RecordStatus.fromWireValue(item.opt("status") as? String ?: return null)
                ?: return null
            val claimId = item.opt("claim_id") as? String ?: return null
            // An in-flight record needs a non-blank claim id, a complete record needs an empty
            // one, and either is limited to 128 characters.
            if ((status == RecordStatus.InFlight && claimId.isBlank()) ||
                claimId.length > maximumClaimIdLength ||
                (status == RecordStatus.Complete && claimId.isNotEmpty())
            ) {
                return null
            }
            val expiresAtMillis = item.strictLong("expires_at_millis") ?: return null
            if (expiresAtMillis <= 0L) return null
            // For example, a complete semantic record may expire up to now + 30 days + 48 hours
            // and no later.
            val maximumTtl = when (status) {
                RecordStatus.InFlight -> inFlightTtlMillis
                RecordStatus.Complete -> when (recordKind) {
                    RecordKind.Physical -> physicalTtlMillis
                    RecordKind.Semantic -> semanticTtlMillis
                }
            }
            val maximumDeadline = saturatedDeadline(
                nowMillis,
                maximumTtl + maximumClockSkewMillis,
            )
            if (expiresAtMillis > maximumDeadline) return null
            records += Record(keyHash, status, claimId, expiresAtMillis)
        }
        return records.sortedRecords()
    }

    /**
     * Callers append only hashes not already in the list. For example, with 510 in-flight records
     * and two complete records expiring at 100 and 200, the record expiring at 100 is evicted.
     */
    private fun appendBounded(
        records: List<Record>,
        record: Record,
    ): List<Record>? {
        if (records.size < maximumRecordsPerLedger) return (records + record).sortedRecords()
        // At capacity the completed record expiring first is evicted; in-flight
        // records are never evicted, so a full in-flight ledger rejects the append.
        val evictable = records
            .filter { it.status == RecordStatus.Complete }
            .minWithOrNull(compareBy<Record> { it.expiresAtMillis }.thenBy { it.keyHash })
            ?: return null
        return (records.filterNot { it.keyHash == evictable.keyHash } + record).sortedRecords()
    }

    /**
     * Ordering by expiry and then hash gives a deterministic encoding, which the textual
     * `needsWrite` comparison depends on.
     */
    private fun List<Record>.sortedRecords(): List<Record> =
        sortedWith(compareBy<Record> { it.expiresAtMillis }.thenBy { it.keyHash })

    /**
     * The local owner takes precedence over `recipientAddress`, which takes precedence over
     * `toWallet`. The prefixes make the same address give different scopes by source. For example,
     * " 0xAB " passed as the owner becomes "local-owner:0xab".
     */
    private fun ownerScopeHash(
        ownerAddress: String?,
        payload: AlneMexPushPayload,
    ): String? {
        val scope = localOwner(ownerAddress)
            ?: explicitRecipient(payload.recipientAddress)
            ?: explicitRecipient(payload.toWallet)
            ?: return null
        return Hashing.sha256Hex(canonical("alnemex-push-owner-scope-v2", scope))
    }

    private fun localOwner(value: String?): String? = normalizedAddress(value)?.let {
        "local-owner:$it"
    }

    private fun explicitRecipient(value: String?): String? = normalizedAddress(value)?.let {
        "payload-recipient:$it"
    }

    private fun normalizedAddress(value: String?): String? = normalized(value)

    /**
     * Type and notification key are required; other fields contribute an empty string when absent.
     * The contextual payload and hint blob are hashed as given, untrimmed, and only when
     * non-blank.
     */
    private fun semanticKeyHash(
        payload: AlneMexPushPayload,
        ownerScopeHash: String,
    ): String? {
        val type = normalized(payload.type) ?: return null
        val notificationBucketKey = normalized(payload.getNotificationKey()) ?: return null
        return Hashing.sha256Hex(
            canonical(
                "alnemex-push-semantic-v2",
                ownerScopeHash,
                type,
                notificationBucketKey,
                normalized(payload.txId).orEmpty(),
                normalized(payload.smokeId).orEmpty(),
                normalized(payload.postId).orEmpty(),
                normalized(payload.targetTxId).orEmpty(),
                normalized(payload.receiptState).orEmpty(),
                normalized(payload.sender).orEmpty(),
                normalizedAddress(payload.recipientAddress).orEmpty(),
                normalizedAddress(payload.toWallet).orEmpty(),
                normalizedAddress(payload.ownerAddress).orEmpty(),
                normalized(payload.updatedAtMs).orEmpty(),
                normalized(payload.contextualAlias).orEmpty(),
                normalized(payload.timestamp).orEmpty(),
                payload.contextualPayload?.takeIf(String::isNotBlank)
                    ?.let(Hashing::sha256Hex)
                    .orEmpty(),
                payload.hintBlob?.takeIf(String::isNotBlank)
                    ?.let(Hashing::sha256Hex)
                    .orEmpty(),
            ),
        )
    }

    private fun persistIfNeeded(prefs: SharedPreferences, loaded: LoadedLedger) {
        if (loaded.needsWrite) {
            persist(
                prefs = prefs,
                ledger = loaded.ledger,
                quarantineUntilMillis = loaded.quarantineUntilMillis,
            )
        }
    }

    /**
     * Throws IllegalStateException when either list exceeds the cap or the commit fails. A
     * quarantine of 0 or less removes the stored key.
     */
    private fun persist(
        prefs: SharedPreferences,
        ledger: Ledger,
        quarantineUntilMillis: Long,
    ) {
        check(ledger.physical.size <= maximumRecordsPerLedger)
        check(ledger.semantic.size <= maximumRecordsPerLedger)
        val editor = prefs.edit()
            .putString(ledgerStorageKey, encode(ledger))
        if (quarantineUntilMillis > 0L) {
            editor.putLong(quarantineStorageKey, quarantineUntilMillis)
        } else {
            editor.remove(quarantineStorageKey)
        }
        // A failed synchronous commit throws instead of continuing without a stored claim.
        check(editor.commit()) {
            "AlneMex push ingress claim ledger could not be persisted"
        }
    }

    private fun encode(ledger: Ledger): String = JSONObject()
        .put("version", ledgerVersion)
        .put("physical", encodeRecords(ledger.physical))
        .put("semantic", encodeRecords(ledger.semantic))
        .toString()

    /**
     * Records are re-sorted before encoding, so callers may pass unsorted lists.
     */
    private fun encodeRecords(records: List<Record>): JSONArray = JSONArray().also { array ->
        records.sortedRecords().forEach { record ->
            array.put(
                JSONObject()
                    .put("key_hash", record.keyHash)
                    .put("status", record.status.wireValue)
                    .put("claim_id", record.claimId)
                    .put("expires_at_millis", record.expiresAtMillis),
            )
        }
    }

    /**
     * A null record or a complete record never counts as owned.
     */
    private fun ownedBy(record: Record?, claimId: String): Boolean =
        record?.status == RecordStatus.InFlight && record.claimId == claimId

    /**
     * Matching the field count and checking each name means that extra fields fail as well as
     * missing ones.
     */
    private fun hasExactly(
        value: JSONObject,
        vararg requiredNames: String,
    ): Boolean = value.length() == requiredNames.size &&
        requiredNames.all(value::has)

    /**
     * Only integral JSON numbers are accepted; strings and other types give null.
     */
    private fun JSONObject.strictLong(name: String): Long? = when (val value = opt(name)) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    /**
     * Each value is length-prefixed. For example, ("ab","c") becomes "2:ab|1:c", and ("a|b")
     * becomes "3:a|b", which keeps it distinct from ("a","b") as "1:a|1:b".
     */
    private fun canonical(vararg values: String): String =
        values.joinToString(separator = "|") { value -> "${value.length}:$value" }

    private fun normalized(value: String?): String? = value?.trim()?.lowercase(Locale.ROOT)?.takeIf {
        it.isNotEmpty()
    }

    /**
     * For example, with now = Long.MAX_VALUE - 10 and a horizon of 300000, the sum would overflow,
     * so Long.MAX_VALUE is returned.
     */
    private fun saturatedDeadline(nowMillis: Long, horizonMillis: Long): Long {
        require(horizonMillis > 0L)
        return if (nowMillis > Long.MAX_VALUE - horizonMillis) {
            Long.MAX_VALUE
        } else {
            nowMillis + horizonMillis
        }
    }

    private data class Ledger(
        val physical: List<Record> = emptyList(),
        val semantic: List<Record> = emptyList(),
    )

    /**
     * `quarantineUntilMillis` is 0 when no quarantine is active.
     */
    private data class LoadedLedger(
        val ledger: Ledger,
        val quarantineUntilMillis: Long,
        val needsWrite: Boolean,
    ) {
        fun isQuarantined(nowMillis: Long): Boolean = quarantineUntilMillis > nowMillis
    }

    private data class Record(
        val keyHash: String,
        val status: RecordStatus,
        val claimId: String,
        val expiresAtMillis: Long,
    )

    private enum class RecordKind {
        Physical,
        Semantic,
    }

    /**
     * The wire values are the strings stored in the ledger JSON; `fromWireValue` returns null for
     * any other string.
     */
    private enum class RecordStatus(val wireValue: String) {
        InFlight("in_flight"),
        Complete("complete"),
        ;

        companion object {
            fun fromWireValue(value: String): RecordStatus? = entries.firstOrNull {
                it.wireValue == value
            }
        }
    }
}
