/*
 * Rate-limits profile fetches per wallet scope and owner by storing each claim time under a hashed
 * key in private preferences. Callers claim before fetching and call releaseFailedClaim if the
 * fetch fails, which makes the pair due again at once.
 */
package com.alnemex.android.profile

import android.content.Context
import java.security.MessageDigest
import java.util.Locale

/**
 * One day, 86,400,000 ms.
 */
private const val knsProfileFetchIntervalMillis = 24L * 60L * 60L * 1_000L

/** A profile is fetched again once a day; never claimed, or a clock that went back, is due at once. */
internal fun isKnsProfileFetchDue(lastClaimedAtMillis: Long, nowMillis: Long): Boolean =
    lastClaimedAtMillis <= 0L || nowMillis - lastClaimedAtMillis !in 0L until knsProfileFetchIntervalMillis

class KnsAvatarProfileFetchGate(context: Context) {
    private companion object {
        private const val preferencesName = "alnemex_kns_avatar_profile_fetch_gate_v1"
        private const val maxEntries = 4096
        /**
         * It lives in the companion, so every gate instance locks on it and the read-check-write
         * in claim stays atomic.
         */
        val lock = Any()
        fun key(walletScope: String, owner: String): String {
            // The NUL separator keeps pairs such as "ab","c" and "a","bc" apart before hashing.
            val raw = "$walletScope\u0000$owner".toByteArray(Charsets.UTF_8)
            val digest = MessageDigest.getInstance("SHA-256").digest(raw)
            return digest.joinToString("") { String.format(Locale.US, "%02x", it.toInt() and 0xff) }
        }
    }

    private val preferences = context.applicationContext.getSharedPreferences(
        preferencesName,
        Context.MODE_PRIVATE,
    )

    fun claim(walletScope: String, owner: String, nowMillis: Long, force: Boolean): Boolean =
        synchronized(lock) {
            // Trimming and lowercasing let differently cased spellings share one record.
            val scope = walletScope.trim().lowercase(Locale.US)
            val normalizedOwner = owner.trim().lowercase(Locale.US)
            if (scope.isEmpty() || normalizedOwner.isEmpty() || nowMillis <= 0L) return@synchronized false
            val key = key(scope, normalizedOwner)
            // A missing key reads as 0, which the due check treats as never claimed.
            val current = preferences.getLong(key, 0L)
            if (!force && !isKnsProfileFetchDue(current, nowMillis)) return@synchronized false
            val editor = preferences.edit().putLong(key, nowMillis)
            // The snapshot is read before commit, so it holds this key's old value if there is one
            // but not the new one.
            val entries = preferences.all.asSequence()
                .mapNotNull { entry ->
                    val timestamp = entry.value as? Long ?: return@mapNotNull null
                    entry.key to timestamp
                }
                .sortedBy { it.second }
                .toList()
            // Evict the oldest timestamps so the store stays within maxEntries.
            val excess = entries.size + (if (current == 0L) 1 else 0) - maxEntries
            if (excess > 0) {
                entries.asSequence()
                    .filterNot { it.first == key }
                    .take(excess)
                    .forEach { editor.remove(it.first) }
            }
            // Commit writes synchronously, and its result becomes claim's return value.
            editor.commit()
        }

    fun releaseFailedClaim(walletScope: String, owner: String, claimedAtMillis: Long): Boolean =
        synchronized(lock) {
            val scope = walletScope.trim().lowercase(Locale.US)
            val normalizedOwner = owner.trim().lowercase(Locale.US)
            if (scope.isEmpty() || normalizedOwner.isEmpty() || claimedAtMillis <= 0L) return@synchronized false
            val key = key(scope, normalizedOwner)
            // Removing only a matching timestamp stops this call from undoing a newer claim made
            // in the meantime.
            if (preferences.getLong(key, 0L) != claimedAtMillis) return@synchronized false
            preferences.edit().remove(key).commit()
        }
}
