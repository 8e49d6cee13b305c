/*
 * Rate-limits broad chat catch-up per wallet: tryAcquire hands out a lease held in a process-wide
 * map shared by all instances under one lock, and complete releases it. A live lease blocks other
 * acquirers until it is older than the stale limit, and a success stored in private
 * SharedPreferences blocks new leases until the cooldown passes.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.Locale

internal class ChatBroadResumeCatchupGate(
    context: Context,
    private val cooldownMillis: Long = defaultCooldownMillis,
    private val staleLeaseMillis: Long = defaultStaleLeaseMillis,
) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun tryAcquire(walletAddress: String, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val key = walletKey(walletAddress) ?: return false
        val now = nowMillis.coerceAtLeast(0L)
        synchronized(lock) {
            val leaseAcquiredAt = activeLeases[key]
            // A lease never completed stops blocking after staleLeaseMillis, which is clamped to
            // at least 1 ms.
            if (leaseAcquiredAt != null && now - leaseAcquiredAt < staleLeaseMillis.coerceAtLeast(1L)) {
                return false
            }
            val lastSuccessAt = prefs.getLong(successPreferenceKey(key), 0L)
            // A stored 0 means no success yet, and a clock earlier than the stored time skips the
            // cooldown; with 30 minutes, a success 10 minutes ago refuses.
            if (lastSuccessAt > 0L && now >= lastSuccessAt &&
                now - lastSuccessAt < cooldownMillis.coerceAtLeast(0L)
            ) {
                return false
            }
            activeLeases[key] = now
            return true
        }
    }

    fun complete(walletAddress: String, succeeded: Boolean, nowMillis: Long = System.currentTimeMillis()) {
        val key = walletKey(walletAddress) ?: return
        synchronized(lock) {
            activeLeases.remove(key)
            if (succeeded) {
                // commit writes synchronously, and a failed write throws IllegalStateException
                // after the lease has already been removed.
                check(
                    prefs.edit()
                        .putLong(successPreferenceKey(key), nowMillis.coerceAtLeast(1L))
                        .commit()
                ) { "Broad chat catch-up cooldown could not be persisted." }
            }
        }
    }

    private fun walletKey(walletAddress: String): String? {
        // Addresses differing only in case or surrounding spaces share one key; a blank address
        // gives null, which refuses acquisition and makes completion a no-op.
        val address = walletAddress.trim().lowercase(Locale.US)
        if (address.isEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(address.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun successPreferenceKey(walletKey: String) = "success:$walletKey"

    companion object {
        const val prefsName = "alnemex_chat_broad_resume_catchup_v1"
        const val defaultCooldownMillis = 30L * 60L * 1000L
        private const val defaultStaleLeaseMillis = 5L * 60L * 1000L
        private val activeLeases = mutableMapOf<String, Long>()
        private val lock = Any()

        internal fun clearProcessLeasesForTests() {
            synchronized(lock) { activeLeases.clear() }
        }
    }
}
