/*
 * Keeps at most one pending invite record, sealed by the cryptor and stored through the
 * persistence layer, so a received invite link can be picked up later. ingest checks the link,
 * keeps a matching stored record or writes a new one with a seven-day local expiry, and load
 * returns the record only while the clock policy calls it Valid. A record that fails to parse,
 * fails the clock policy, or whose ciphertext the cryptor reports as corrupt is deleted during
 * normal reads, while other read or decrypt errors leave it in place and report Unavailable. Every
 * operation holds one lock shared by all instances in the process, so each read-compare-write
 * sequence runs without interleaving.
 */
package com.alnemex.android.growth

import android.content.Context
import java.util.Base64
import org.json.JSONObject

/**
 * All operations are serialized on a process-wide lock. The caller passes an
 * `isCurrent` predicate that is checked before reads and writes so that work
 * which has become stale is abandoned without touching the stored record.
 */
class GrowthPendingInviteStore private constructor(
    private val persistence: GrowthPendingInvitePersistence,
    private val cryptor: GrowthPendingInviteCryptor,
) {
    /**
     * Uses the application context and a private preferences file named by preferencesName, with
     * the Keystore-backed cryptor.
     */
    constructor(context: Context) : this(
        SharedPreferencesGrowthPendingInvitePersistence(
            context.applicationContext.getSharedPreferences(
                preferencesName,
                Context.MODE_PRIVATE
            )
        ),
        AndroidKeystoreGrowthPendingInviteCryptor()
    )

    /**
     * The extra Unit parameter gives this constructor a signature distinct from the private
     * primary one, so fake persistence and cryptor objects can be passed in.
     */
    internal constructor(
        persistence: GrowthPendingInvitePersistence,
        cryptor: GrowthPendingInviteCryptor,
        testing: Unit = Unit
    ) : this(persistence, cryptor)

    fun ingest(
        link: GrowthDirectInviteLink,
        nowMillis: Long,
        isCurrent: () -> Boolean = { true },
    ): GrowthPendingInvite? = synchronized(processPersistenceLock) {
        // A caller that is already stale gets null before any storage access.
        if (!isCurrent()) return@synchronized null
        ingestLocked(link, nowMillis, isCurrent)
    }

    private fun ingestLocked(
        link: GrowthDirectInviteLink,
        nowMillis: Long,
        isCurrent: () -> Boolean,
    ): GrowthPendingInvite? {
        // A zero or negative clock is rejected here, just as the parser rejects a stored
        // receivedAt that is not positive.
        if (nowMillis <= 0L) return null
        // The link must equal the result of parsing its own canonical URL, so only links already
        // in normalized form get stored.
        if (GrowthDirectInviteLink.parse(link.canonicalUrl) != link) return null

        // Loading can delete a corrupt or expired record, which then shows up as Absent, so a new
        // record is written in its place.
        when (val existing = loadResultLocked(nowMillis, isCurrent)) {
            is GrowthPendingInviteLoadResult.Present -> {
                val pending = existing.pending
                // The same host and slug keep the stored record with its original receipt time and
                // expiry, so receiving the link again does not extend the expiry; a different
                // invite falls through and replaces it.
                if (pending.trustedHost == link.trustedHost &&
                    pending.opaqueSlug == link.opaqueSlug
                ) {
                    return pending.takeIf { isCurrent() }
                }
            }

            GrowthPendingInviteLoadResult.Absent -> Unit
            // A record that could not be read is never overwritten.
            GrowthPendingInviteLoadResult.Unavailable -> return null
        }

        // For example nowMillis 1_000 gives an expiry of 604_801_000, and a value within
        // 604_800_000 of Long.MAX_VALUE gives null, so nothing is stored.
        val expiresAtMillis = nowMillis.safeAdd(maxLocalTtlMillis) ?: return null
        val pending = GrowthPendingInvite(
            schemaVersion = recordSchemaVersion,
            trustedHost = link.trustedHost,
            opaqueSlug = link.opaqueSlug,
            receivedAtMillis = nowMillis,
            localExpiresAtMillis = expiresAtMillis
        )
        // If sealing fails, nothing is written and null is returned.
        val encrypted = runCatching { cryptor.seal(pending.toCanonicalJson()) }.getOrElse {
            return null
        }
        // Staleness is checked again just before the write, because sealing and loading happen
        // after the first check.
        if (!isCurrent()) return null
        // The invite is returned only if the write reports true; false or an exception gives null.
        return pending.takeIf {
            try {
                persistence.write(encrypted)
            } catch (e: Exception) {
                false
            }
        }
    }

    fun load(nowMillis: Long, isCurrent: () -> Boolean = { true }): GrowthPendingInvite? =
        synchronized(processPersistenceLock) {
            if (!isCurrent()) return@synchronized null
            val result = loadResultLocked(nowMillis, isCurrent)
            (result as? GrowthPendingInviteLoadResult.Present)?.pending
                ?.takeIf { isCurrent() }
        }

    /**
     * Writes the given record only if the slot is empty. If an equal record is already stored the
     * result is Applied, and a different stored record gives Stale. No staleness predicate applies
     * here.
     */
    internal fun restoreExactFromEncryptedBackup(
        pending: GrowthPendingInvite,
        nowMillis: Long,
    ): GrowthPendingInviteCasResult = synchronized(processPersistenceLock) {
        // A backup record that is expired or dated in the future is refused before storage is
        // touched.
        if (GrowthPendingInviteClockPolicy.state(pending, nowMillis) !=
            GrowthPendingInviteTemporalState.Valid
        ) {
            return@synchronized GrowthPendingInviteCasResult.Stale
        }
        when (val current = loadResultLocked(nowMillis) { true }) {
            is GrowthPendingInviteLoadResult.Present -> if (current.pending == pending) {
                GrowthPendingInviteCasResult.Applied
            } else {
                GrowthPendingInviteCasResult.Stale
            }

            GrowthPendingInviteLoadResult.Unavailable -> GrowthPendingInviteCasResult.Unavailable
            GrowthPendingInviteLoadResult.Absent -> {
                val encrypted = runCatching { cryptor.seal(pending.toCanonicalJson()) }
                    .getOrElse { return@synchronized GrowthPendingInviteCasResult.Unavailable }
                try {
                    if (persistence.write(encrypted)) {
                        GrowthPendingInviteCasResult.Applied
                    } else {
                        GrowthPendingInviteCasResult.Unavailable
                    }
                } catch (e: Exception) {
                    GrowthPendingInviteCasResult.Unavailable
                }
            }
        }
    }

    /**
     * Runs read, then decrypt, then parse, then the clock policy. A null read means Absent, and
     * each failure is either cleared as corrupt or reported Unavailable.
     */
    private fun loadResultLocked(
        nowMillis: Long,
        isCurrent: () -> Boolean,
    ): GrowthPendingInviteLoadResult {
        val encrypted = try {
            persistence.read()
        } catch (error: ClassCastException) {
            // A ClassCastException from the read is treated as a corrupt record and cleared. Any
            // other read failure leaves the record alone.
            return clearCorruptRecord(isCurrent)
        } catch (error: Exception) {
            return GrowthPendingInviteLoadResult.Unavailable
        } ?: return GrowthPendingInviteLoadResult.Absent

        val canonical = try {
            cryptor.open(encrypted)
        } catch (error: GrowthPendingInviteCorruptCiphertextException) {
            // Only the cryptor's corrupt-ciphertext exception deletes the record. Other decrypt
            // failures return Unavailable and keep it.
            return clearCorruptRecord(isCurrent)
        } catch (error: Exception) {
            return GrowthPendingInviteLoadResult.Unavailable
        }
        val pending = try {
            growthPendingInviteFromCanonicalJson(canonical)
        } catch (error: Exception) {
            return clearCorruptRecord(isCurrent)
        }
        // Expired and future-dated records are deleted too, so load never returns them.
        if (GrowthPendingInviteClockPolicy.state(pending, nowMillis) !=
            GrowthPendingInviteTemporalState.Valid
        ) {
            return clearCorruptRecord(isCurrent)
        }
        return GrowthPendingInviteLoadResult.Present(pending)
    }

    /**
     * Returns what persistence.clear reports, with an exception turned into false.
     */
    fun clear(reason: GrowthPendingInviteClearReason): Boolean =
        synchronized(processPersistenceLock) {
            try {
                persistence.clear()
            } catch (e: Exception) {
                false
            }
        }

    /**
     * Compare-and-delete. It applies no clock policy, so an expired record equal to expected can
     * still be cleared, and an empty slot gives Stale.
     */
    fun clearIfMatches(
        expected: GrowthPendingInvite,
        reason: GrowthPendingInviteClearReason,
        isCurrent: () -> Boolean = { true },
    ): GrowthPendingInviteCasResult = synchronized(processPersistenceLock) {
        if (!isCurrent()) return@synchronized GrowthPendingInviteCasResult.Stale
        val encrypted = try {
            persistence.read()
        } catch (e: Exception) {
            return@synchronized GrowthPendingInviteCasResult.Unavailable
        } ?: return@synchronized GrowthPendingInviteCasResult.Stale

        val current = try {
            cryptor.open(encrypted)
        } catch (error: GrowthPendingInviteCorruptCiphertextException) {
            // A corrupt record is deleted; through toCasResult a successful delete counts as
            // Applied.
            return@synchronized clearCorruptRecord(isCurrent).toCasResult()
        } catch (error: Exception) {
            return@synchronized GrowthPendingInviteCasResult.Unavailable
        }
        val pending = try {
            growthPendingInviteFromCanonicalJson(current)
        } catch (e: Exception) {
            return@synchronized clearCorruptRecord(isCurrent).toCasResult()
        }

        // The whole record must be equal, including both timestamps, not only the host and slug.
        if (pending != expected) return@synchronized GrowthPendingInviteCasResult.Stale
        if (!isCurrent()) return@synchronized GrowthPendingInviteCasResult.Stale

        try {
            if (persistence.clear()) {
                GrowthPendingInviteCasResult.Applied
            } else {
                GrowthPendingInviteCasResult.Unavailable
            }
        } catch (e: Exception) {
            GrowthPendingInviteCasResult.Unavailable
        }
    }

    /** Reads the stored record for recovery transfer without clearing it. */
    internal fun recoveryPeek(): GrowthPendingInviteRecoveryPeekResult =
        synchronized(processPersistenceLock) {
            // Decrypts with openForRecovery and never deletes. Every failure, including a record
            // canonicalize rejects, gives Unavailable, and no clock policy is applied.
            val encrypted = try {
                persistence.read()
            } catch (e: Exception) {
                return@synchronized GrowthPendingInviteRecoveryPeekResult.Unavailable
            } ?: return@synchronized GrowthPendingInviteRecoveryPeekResult.Absent
            val canonical = try {
                cryptor.openForRecovery(encrypted)
            } catch (e: Exception) {
                return@synchronized GrowthPendingInviteRecoveryPeekResult.Unavailable
            }
            val pending = try {
                growthPendingInviteFromCanonicalJson(canonical)
            } catch (e: Exception) {
                return@synchronized GrowthPendingInviteRecoveryPeekResult.Unavailable
            }
            DirectInviteRecoveryV3B06Transfer.canonicalize(pending)
                ?.let(GrowthPendingInviteRecoveryPeekResult::Present)
                ?: GrowthPendingInviteRecoveryPeekResult.Unavailable
        }

    /** Deletes the stored record only if it still matches [expected]. */
    internal fun recoveryCompareDelete(
        expected: DirectInviteRecoveryV3B06CanonicalSource,
    ): GrowthPendingInviteRecoveryCasResult = synchronized(processPersistenceLock) {
        // Reads through the same recovery path as recoveryPeek and deletes only on an exact match.
        // Decrypt and parse failures never clear the record here.
        val encrypted = try {
            persistence.read()
        } catch (e: Exception) {
            return@synchronized GrowthPendingInviteRecoveryCasResult.Unavailable
        } ?: return@synchronized GrowthPendingInviteRecoveryCasResult.Absent
        val canonical = try {
            cryptor.openForRecovery(encrypted)
        } catch (e: Exception) {
            return@synchronized GrowthPendingInviteRecoveryCasResult.Unavailable
        }
        val pending = try {
            growthPendingInviteFromCanonicalJson(canonical)
        } catch (e: Exception) {
            return@synchronized GrowthPendingInviteRecoveryCasResult.Unavailable
        }
        val current = DirectInviteRecoveryV3B06Transfer.canonicalize(pending)
            ?: return@synchronized GrowthPendingInviteRecoveryCasResult.Unavailable

        // The record, its SHA-256 and the canonical bytes, compared by content, must all match;
        // any difference gives Stale and keeps the record.
        if (current.record != expected.record ||
            current.sourceSha256 != expected.sourceSha256 ||
            !current.canonicalBytes().contentEquals(expected.canonicalBytes())
        ) {
            return@synchronized GrowthPendingInviteRecoveryCasResult.Stale
        }

        try {
            if (persistence.clear()) {
                GrowthPendingInviteRecoveryCasResult.Applied
            } else {
                GrowthPendingInviteRecoveryCasResult.Unavailable
            }
        } catch (e: Exception) {
            GrowthPendingInviteRecoveryCasResult.Unavailable
        }
    }

    /**
     * A stale caller deletes nothing and gets Unavailable. A successful delete gives Absent, and a
     * failed or throwing delete gives Unavailable.
     */
    private fun clearCorruptRecord(isCurrent: () -> Boolean): GrowthPendingInviteLoadResult {
        if (!isCurrent()) return GrowthPendingInviteLoadResult.Unavailable
        val cleared = try {
            persistence.clear()
        } catch (e: Exception) {
            false
        }
        return if (cleared) {
            GrowthPendingInviteLoadResult.Absent
        } else {
            GrowthPendingInviteLoadResult.Unavailable
        }
    }

    companion object {
        const val preferencesName = "alnemex_contact_growth_pending_invite_v1"
        const val recordKey = "pending_invite_payload_v1"
        const val recordSchemaVersion = 1
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604_800_000 ms; the parser also enforces this as the maximum
         * gap between receipt and expiry.
         */
        const val maxLocalTtlMillis: Long = 7L * 24L * 60L * 60L * 1_000L

        /**
         * It lives in the companion object, so all instances share it, though it only serializes
         * threads within one process.
         */
        private val processPersistenceLock = Any()

        private fun Long.safeAdd(increment: Long): Long? {
            // Checks against Long.MAX_VALUE before adding, so the sum cannot wrap to a negative
            // number; this holds only for a non-negative increment.
            return if (this > Long.MAX_VALUE - increment) null else this + increment
        }
    }
}

/**
 * An empty slot after a corrupt-record delete counts as Applied, because the record the caller
 * wanted gone is gone.
 */
internal fun GrowthPendingInviteLoadResult.toCasResult(): GrowthPendingInviteCasResult =
    when (this) {
        GrowthPendingInviteLoadResult.Absent -> GrowthPendingInviteCasResult.Applied
        is GrowthPendingInviteLoadResult.Present -> GrowthPendingInviteCasResult.Stale
        GrowthPendingInviteLoadResult.Unavailable -> GrowthPendingInviteCasResult.Unavailable
    }

/**
 * Writes the same five keys the parser requires, so a sealed record can be read back exactly.
 */
internal fun GrowthPendingInvite.toCanonicalJson(): String =
    JSONObject()
        .put("schema_version", schemaVersion)
        .put("trusted_host", trustedHost)
        .put("opaque_slug", opaqueSlug)
        .put("received_at_millis", receivedAtMillis)
        .put("local_expires_at_millis", localExpiresAtMillis)
        .toString()

/**
 * Any failed require or JSON error throws, and the store's callers treat that as a corrupt or
 * unusable record.
 */
internal fun growthPendingInviteFromCanonicalJson(raw: String): GrowthPendingInvite {
    val json = JSONObject(raw)
    // The key set must match exactly, so a missing or extra key fails.
    require(
        json.keys().asSequence().toSet() ==
            ContactGrowthContract.pendingInviteFieldNames.toSet()
    )
    // The type check rejects a string or decimal value that getInt would otherwise convert.
    require(json.opt("schema_version") is Int)
    val schemaVersion = json.getInt("schema_version")
    require(schemaVersion == GrowthPendingInviteStore.recordSchemaVersion)
    val trustedHost = json.getString("trusted_host")
    val opaqueSlug = json.getString("opaque_slug")
    val receivedAt = json.requiredStrictLong("received_at_millis")
    val expiresAt = json.requiredStrictLong("local_expires_at_millis")
    // With receivedAt 1_000, an expiry of 604_801_000 passes, 604_801_001 exceeds the limit and
    // fails, and an expiry of 1_000 fails the check on the next line.
    require(receivedAt > 0L)
    require(expiresAt > receivedAt)
    require(expiresAt - receivedAt <= GrowthPendingInviteStore.maxLocalTtlMillis)

    // Rebuilds the link URL and parses it again, so stored host and slug values must still pass
    // link validation.
    val parsed = GrowthDirectInviteLink.parse(
        "https://$trustedHost/d/v1/$opaqueSlug"
    )
    require(
        parsed?.trustedHost == trustedHost &&
            parsed.opaqueSlug == opaqueSlug
    )

    return GrowthPendingInvite(
        schemaVersion = schemaVersion,
        trustedHost = trustedHost,
        opaqueSlug = opaqueSlug,
        receivedAtMillis = receivedAt,
        localExpiresAtMillis = expiresAt
    )
}

/**
 * Accepts both Int and Long because org.json returns whichever fits the number. A string or
 * decimal throws, and a missing key throws inside get.
 */
private fun JSONObject.requiredStrictLong(name: String): Long = when (val value = get(name)) {
    is Int -> value.toLong()
    is Long -> value
    else -> error("$name must be an integer")
}
