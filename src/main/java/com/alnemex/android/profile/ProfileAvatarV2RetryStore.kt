/*
 * Keeps one avatar retry job per wallet scope and peer in private SharedPreferences, each stored
 * as a JSON string under a key made from hashes of the normalized scope and peer. A caller first
 * upserts a desired revision and records an attempt before sending a request. Afterwards it either
 * restores the unsent attempt, pushes the schedule back, defers the job, or removes it once an
 * observed avatar state satisfies it. dueJobs and prepareForEvent read every job of a scope and
 * filter them, capped at maximumDrainBatch. The mutating methods are synchronized and write with
 * commit, reporting a failed write as null or false.
 */
package com.alnemex.android.profile

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject




class ProfileAvatarV2RetryStore(context: Context) {
    /**
     * The application context is used so the store does not hold on to a shorter-lived context it
     * was handed.
     */
    private val preferences = context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    /**
     * Returns null for a peer or owner that fails normalization, a bad counter or id, a
     * non-positive clock, a full store or a failed write. If the stored job already has an equal
     * or newer revision tuple, nothing is written and the stored job comes back with no request id
     * and false. Otherwise a fresh job replaces it. The result then carries the replaced job's
     * open request id so the caller can abort that request.
     */
    @Synchronized
    fun upsertDesiredRevision(
        walletScope: String,
        stablePeerAddress: String,
        ownerAddress: String,
        desiredRevisionCounter: Long,
        desiredRevisionId: String,
        desiredKind: ProfileAvatarKindV2,
        nowMillis: Long,
    ): ProfileAvatarV2RetryMutation? {
        val peer = stablePeerAddress.normalized() ?: return null
        val owner = ownerAddress.normalized() ?: return null
        // For example, counter 5 with id "0123456789abcdef0123456789abcdef" passes. Counter -1,
        // counter revisionCounterLimit, or the same id in uppercase is rejected.
        if (desiredRevisionCounter !in 0L until revisionCounterLimit || !revisionIdPattern.matches(desiredRevisionId) || nowMillis <= 0L) return null
        val key = jobKey(walletScope, peer)
        val existing = (preferences.all[key] as? String)
            ?.let(::decode)
        // Upserting the same counter, id and kind again compares as 0, so repeating an upsert does
        // not reset the attempts of a job already in progress.
        if (existing != null && compareRevisionTuple(
                desiredRevisionCounter,
                desiredRevisionId,
                desiredKind,
                existing.desiredRevisionCounter,
                existing.desiredRevisionId,
                existing.desiredKind,
            ) <= 0
        ) return ProfileAvatarV2RetryMutation(existing, null, false)
        // The job cap counts every stored job key, across all wallet scopes.
        if (existing == null && preferences.all.keys.count { it.startsWith(jobPrefix) } >= maximumJobs) return null
        // A replacement always starts fresh, with zero attempts, due at nowMillis and not
        // deferred, even when the job it replaces was deferred or exhausted.
        val job = ProfileAvatarV2RetryJob(
            stablePeerAddress = peer,
            ownerAddress = owner,
            desiredRevisionCounter = desiredRevisionCounter,
            desiredRevisionId = desiredRevisionId,
            desiredKind = desiredKind,
            attemptCount = 0,
            nextAttemptAtMillis = nowMillis,
            deferred = false,
            openRequestId = null,
            updatedAtMillis = nowMillis,
        )
        // commit writes synchronously and returns whether the write succeeded, so the returned
        // mutation matches what is on disk.
        return if (preferences.edit().putString(key, job.encode()).commit()) {
            ProfileAvatarV2RetryMutation(job, existing?.openRequestId, true)
        } else {
            null
        }
    }

    /**
     * Proceeds only while the stored job still targets expectedDesiredRevisionId, is not deferred
     * and has backoff slots left. The slot is picked by the attempt count before it is
     * incremented. Example: with attemptCount 1 at now, the job moves to attemptCount 2, due at
     * now plus 15 minutes. Once attemptCount reaches 4, this method returns null.
     */
    @Synchronized
    fun recordAttempt(
        walletScope: String,
        stablePeerAddress: String,
        expectedDesiredRevisionId: String,
        requestId: String,
        nowMillis: Long,
    ): ProfileAvatarV2RetryJob? {
        val existing = load(walletScope, stablePeerAddress) ?: return null
        if (existing.desiredRevisionId != expectedDesiredRevisionId || existing.deferred || existing.attemptCount >= retryBackoffMillis.size) return null
        val updated = existing.copy(
            attemptCount = existing.attemptCount + 1,
            nextAttemptAtMillis = nowMillis.addExact(retryBackoffMillis[existing.attemptCount]),
            openRequestId = requestId,
            updatedAtMillis = nowMillis,
        )
        return if (save(walletScope, updated)) updated else null
    }

    /**
     * Undoes a recordAttempt whose request was never sent by writing back the caller's snapshot.
     * It does so only if the stored job still has the same revision, the expected open request and
     * exactly one more attempt than the snapshot. A newer upsert or a later attempt is therefore
     * never overwritten.
     */
    @Synchronized
    fun restoreUnsentAttempt(
        walletScope: String,
        stablePeerAddress: String,
        expectedRequestId: String,
        previous: ProfileAvatarV2RetryJob,
        nowMillis: Long,
    ): Boolean {
        val existing = load(walletScope, stablePeerAddress) ?: return false
        if (existing.desiredRevisionId != previous.desiredRevisionId || existing.openRequestId != expectedRequestId || existing.attemptCount != previous.attemptCount + 1) return false
        return save(walletScope, previous.copy(updatedAtMillis = nowMillis))
    }

    /**
     * Never moves the schedule earlier. A job due at 10_000 that is asked for 5_000 stays at
     * 10_000, while a request for 20_000 moves it to 20_000.
     */
    @Synchronized
    fun scheduleNoEarlierThan(
        walletScope: String,
        stablePeerAddress: String,
        nextAttemptAtMillis: Long,
        clearOpenRequest: Boolean,
        nowMillis: Long,
    ): ProfileAvatarV2RetryJob? {
        val existing = load(walletScope, stablePeerAddress) ?: return null
        val updated = existing.copy(
            nextAttemptAtMillis = maxOf(existing.nextAttemptAtMillis, nextAttemptAtMillis),
            openRequestId = if (clearOpenRequest) null else existing.openRequestId,
            updatedAtMillis = nowMillis,
        )
        return if (save(walletScope, updated)) updated else null
    }

    /**
     * A trigger that neither resumes deferred jobs nor forces a retry changes nothing. A forcing
     * trigger resets any job of the scope, or of the one peer. A resume-only trigger resets only
     * deferred jobs. Up to limit jobs get zero attempts, are due now and lose their deferral. The
     * method returns the open request ids of jobs whose reset was saved, for the caller to abort.
     */
    @Synchronized
    fun prepareForEvent(
        walletScope: String,
        stablePeerAddress: String?,
        trigger: ProfileAvatarV2RetryTrigger,
        nowMillis: Long,
        limit: Int,
    ): List<String> {
        require(limit in 1..maximumDrainBatch)
        if (!trigger.resumesDeferred && !trigger.forcesImmediateRetry) return emptyList()
        val peer = stablePeerAddress?.let { it.normalized() }
        val requestsToAbort = mutableListOf<String>()
        jobs(walletScope)
            .asSequence()
            .filter { peer == null || it.stablePeerAddress == peer }
            .filter { trigger.forcesImmediateRetry || it.deferred }
            .take(limit)
            .toList()
            .forEach { job ->
                if (save(walletScope, job.copy(attemptCount = 0, nextAttemptAtMillis = nowMillis, deferred = false, openRequestId = null, updatedAtMillis = nowMillis))) {
                    job.openRequestId?.let(requestsToAbort::add)
                }
            }
        return requestsToAbort
    }

    /**
     * Results are ordered by earliest due time, with ties broken by peer address. Deferred jobs
     * are excluded even though they are already parked at Long.MAX_VALUE.
     */
    @Synchronized
    fun dueJobs(
        walletScope: String,
        stablePeerAddress: String?,
        nowMillis: Long,
        limit: Int = maximumDrainBatch,
    ): List<ProfileAvatarV2RetryJob> {
        require(limit in 1..maximumDrainBatch)
        val peer = stablePeerAddress?.let { it.normalized() }
        return jobs(walletScope)
            .asSequence()
            .filter { peer == null || it.stablePeerAddress == peer }
            .filter { !it.deferred && it.nextAttemptAtMillis <= nowMillis }
            .sortedWith(compareBy<ProfileAvatarV2RetryJob>({ it.nextAttemptAtMillis }, { it.stablePeerAddress }))
            .take(limit)
            .toList()
    }

    /**
     * Parking at Long.MAX_VALUE keeps the job out of dueJobs, and the deferred flag makes
     * recordAttempt refuse it, until prepareForEvent resumes it.
     */
    @Synchronized
    fun markDeferred(walletScope: String, stablePeerAddress: String, nowMillis: Long): Boolean {
        val existing = load(walletScope, stablePeerAddress) ?: return false
        return save(
            walletScope,
            existing.copy(
                nextAttemptAtMillis = Long.MAX_VALUE,
                deferred = true,
                openRequestId = null,
                updatedAtMillis = nowMillis,
            ),
        )
    }

    /**
     * Deletes the job only when the given state satisfies it. A null result is returned both when
     * nothing was removed and when the removed job had no open request.
     */
    @Synchronized
    fun completeIfSatisfied(walletScope: String, stablePeerAddress: String, state: AvatarStateV2): String? {
        val existing = load(walletScope, stablePeerAddress) ?: return null
        if (!existing.isSatisfiedBy(state)) return null
        return if (preferences.edit().remove(jobKey(walletScope, existing.stablePeerAddress)).commit()) {
            existing.openRequestId
        } else {
            null
        }
    }

    /**
     * Deletes the job unconditionally and hands back its open request id.
     */
    @Synchronized
    fun remove(walletScope: String, stablePeerAddress: String): String? {
        val existing = load(walletScope, stablePeerAddress) ?: return null
        return if (preferences.edit().remove(jobKey(walletScope, existing.stablePeerAddress)).commit()) {
            existing.openRequestId
        } else {
            null
        }
    }

    /**
     * Removes the key without decoding it, so an unreadable record is deleted as well.
     */
    @Synchronized
    fun clearPeer(walletScope: String, stablePeerAddress: String): Boolean {
        val peer = stablePeerAddress.normalized() ?: return false
        return preferences.edit().remove(jobKey(walletScope, peer)).commit()
    }

    /**
     * Clears the whole preferences file, not only the keys that start with the job prefix.
     */
    @Synchronized
    fun clearAll(): Boolean = preferences.edit().clear().commit()

    /**
     * A record whose decoded peer differs from the normalized requested peer is treated as absent.
     */
    fun load(walletScope: String, stablePeerAddress: String): ProfileAvatarV2RetryJob? {
        val peer = stablePeerAddress.normalized() ?: return null
        val record = preferences.all[jobKey(walletScope, peer)] as? String ?: return null
        return decode(record)?.takeIf { it.stablePeerAddress == peer }
    }

    /**
     * The prefix ends with the scope tag and a colon, so keys of other scopes never match. Records
     * that fail to decode are skipped.
     */
    private fun jobs(walletScope: String): List<ProfileAvatarV2RetryJob> {
        val prefix = "$jobPrefix${walletScope.scopeTag()}:"
        return preferences.all
            .asSequence()
            .filter { it.key.startsWith(prefix) && it.value is String }
            .mapNotNull { (it.value as String).let(::decode) }
            .toList()
    }

    /**
     * The key comes from the job's own peer, so a save overwrites the record that load found.
     */
    private fun save(walletScope: String, job: ProfileAvatarV2RetryJob): Boolean =
        preferences.edit().putString(jobKey(walletScope, job.stablePeerAddress), job.encode()).commit()

    /**
     * org.json drops a key that is put with a null value, so a job without an open request stores
     * no open_request_id field.
     */
    private fun ProfileAvatarV2RetryJob.encode(): String = JSONObject()
        .put("stable_peer_address", stablePeerAddress)
        .put("owner_address", ownerAddress)
        .put("desired_revision_counter", desiredRevisionCounter)
        .put("desired_revision_id", desiredRevisionId)
        .put("desired_kind", desiredKind.wireValue)
        .put("attempt_count", attemptCount)
        .put("next_attempt_at_millis", nextAttemptAtMillis)
        .put("deferred", deferred)
        .put("open_request_id", openRequestId)
        .put("updated_at_millis", updatedAtMillis)
        .toString()

    /**
     * A missing field, a failed require or malformed JSON makes runCatching return null. An open
     * request id longer than 128 UTF-8 bytes is read as null instead of failing the whole record.
     */
    private fun decode(raw: String): ProfileAvatarV2RetryJob? = runCatching {
        val value = JSONObject(raw)
        ProfileAvatarV2RetryJob(
            stablePeerAddress = requireNotNull(value.getString("stable_peer_address").normalized()),
            ownerAddress = requireNotNull(value.getString("owner_address").normalized()),
            desiredRevisionCounter = value.getLong("desired_revision_counter")
                .also { require(it in 0L until revisionCounterLimit) },
            desiredRevisionId = value.getString("desired_revision_id")
                .also { require(revisionIdPattern.matches(it)) },
            desiredKind = requireNotNull(ProfileAvatarKindV2.fromWireValue(value.getString("desired_kind"))),
            attemptCount = value.getInt("attempt_count")
                .also { require(it in 0..retryBackoffMillis.size) },
            nextAttemptAtMillis = value.getLong("next_attempt_at_millis")
                .also { require(it >= 0L) },
            deferred = value.getBoolean("deferred"),
            openRequestId = value.optString("open_request_id")
                .takeIf { it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= 128 },
            updatedAtMillis = value.getLong("updated_at_millis")
                .also { require(it > 0L) },
        )
    }.getOrNull()

    /**
     * Produces "job:", then 32 hex chars of scope tag, a colon and a 64-char peer digest. It
     * throws when the peer does not normalize, so callers normalize first.
     */
    private fun jobKey(walletScope: String, stablePeerAddress: String): String =
        "$jobPrefix${walletScope.scopeTag()}:${requireNotNull(stablePeerAddress.normalized()).sha256()}"

    companion object {
        const val preferencesName = "alnemex_profile_avatar_v2_retry_device"
        private const val jobPrefix = "job:"
        private const val maximumJobs = 512
        const val maximumDrainBatch = 8
        // Revision counters must stay below 2^53.
        private const val revisionCounterLimit = 9_007_199_254_740_992L
        /**
         * Delays of 1 minute, 15 minutes, 2 hours and 12 hours. Because a job's attempt count
         * indexes this array, a job allows four attempts between resets.
         */
        val retryBackoffMillis = longArrayOf(
            60_000L,
            15 * 60_000L,
            2 * 3_600_000L,
            12 * 3_600_000L,
        )
        /**
         * Only lowercase hex is accepted here. Ids are checked against this pattern, not
         * normalized.
         */
        private val revisionIdPattern = Regex("^[0-9a-f]{32}$")
    }
}

/**
 * Lowercasing with Locale.US keeps the result independent of the device locale. Blank input, input
 * over 256 characters or input with control characters gives null.
 */
private fun String.normalized(): String? = trim()
    .lowercase(Locale.US)
    .takeIf { it.isNotEmpty() && it.length <= 256 && it.none(Char::isISOControl) }

/**
 * Keeps the first 32 hex chars (128 bits) of the digest. A scope that fails normalization throws
 * IllegalArgumentException from requireNotNull.
 */
private fun String.scopeTag(): String = requireNotNull(normalized()).sha256().take(32)

/**
 * Each byte becomes two lowercase hex digits, giving 64 characters.
 */
private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
    .digest(toByteArray(Charsets.UTF_8))
    .joinToString("") { byte -> "%02x".format(byte) }

// Saturates at Long.MAX_VALUE instead of overflowing.
private fun Long.addExact(delta: Long): Long = if (this > Long.MAX_VALUE - delta) {
    Long.MAX_VALUE
} else {
    this + delta
}

/**
 * Compares counters first. At equal counters, a None kind ranks above any other kind; otherwise
 * the ids are compared lexically. Example: (7, any id, None) against (7, any id, a non-None kind)
 * gives 1, while counter 8 beats counter 7 whatever the kinds.
 */
internal fun compareRevisionTuple(
    firstCounter: Long,
    firstId: String,
    firstKind: ProfileAvatarKindV2,
    secondCounter: Long,
    secondId: String,
    secondKind: ProfileAvatarKindV2,
): Int = when {
    firstCounter != secondCounter -> firstCounter.compareTo(secondCounter)
    firstKind == ProfileAvatarKindV2.None && secondKind != ProfileAvatarKindV2.None -> 1
    secondKind == ProfileAvatarKindV2.None && firstKind != ProfileAvatarKindV2.None -> -1
    else -> firstId.compareTo(secondId)
}
