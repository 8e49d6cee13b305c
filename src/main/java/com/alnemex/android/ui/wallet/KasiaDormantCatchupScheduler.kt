/*
 * Tracks catch-up state for each wallet and peer pair and feeds it to KasiaDormantCatchupPolicy.
 * Callers filter peers with eligiblePeers, ask plan for the next peer, claim it with markStarted,
 * and report the outcome with complete. complete releases the claim and persists timestamps and a
 * failure count. The in-memory inFlightScopes set is guarded by synchronizing on itself and keeps
 * a claimed peer from being planned again. Persisted state lives in SharedPreferences, keyed by
 * the hashed wallet and the normalized peer address.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.ContactChatPreferencesStore
import java.security.MessageDigest
import java.util.Locale

internal class KasiaDormantCatchupScheduler(context: Context) {
    private val appContext = context.applicationContext
    private val chatPreferences = ContactChatPreferencesStore(appContext)
    private val prefs = appContext.getSharedPreferences(
        prefsName,
        Context.MODE_PRIVATE,
    )
    /**
     * Holds walletKey:peerAddress scope keys for catch-ups that were started but not yet
     * completed. These exist only in memory, unlike the stored preferences.
     */
    private val inFlightScopes = mutableSetOf<String>()

    fun eligiblePeers(
        contactPeerAddresses: List<String>,
        addressOnlyPeerAddresses: Set<String> = emptySet(),
    ): List<String> = contactPeerAddresses
        .mapNotNull { it.trim().lowercase(Locale.US).takeIf(String::isNotEmpty) }
        .filter { peerAddress ->
            peerAddress in addressOnlyPeerAddresses ||
                chatPreferences.load(peerAddress).let { preferences ->
                preferences.isKasiaForced ||
                    preferences.hasKasiaCompatibilityHistory ||
                    preferences.prefersKasiaCompatibleRoute
            }
        }
        .distinct()

    fun plan(
        walletAddress: String,
        peerAddresses: List<String>,
        nowMillis: Long,
    ): KasiaDormantCatchupPlan? {
        val walletKey = walletKey(walletAddress) ?: return null
        // Only the in-flight filter runs under the lock, and preference reads happen afterwards. A
        // peer claimed in between can therefore still be planned, so markStarted's return value is
        // what settles the claim.
        val eligiblePeers = synchronized(inFlightScopes) {
            peerAddresses
                .mapNotNull(::normalizedPeer)
                .distinct()
                .filterNot { peerAddress ->
                    scopeKey(walletKey, peerAddress) in inFlightScopes
                }
        }
        val peerStates = eligiblePeers.associateWith { peerAddress ->
            peerState(walletKey, peerAddress)
        }
        return KasiaDormantCatchupPolicy.plan(
            peerAddresses = eligiblePeers,
            peerStates = peerStates,
            nowMillis = nowMillis,
        )
    }

    fun markStarted(
        walletAddress: String,
        peerAddress: String,
    ): Boolean {
        val walletKey = walletKey(walletAddress) ?: return false
        val scopePeerAddress = normalizedPeer(peerAddress) ?: return false
        return synchronized(inFlightScopes) {
            // Set.add returns false when the scope is already in flight, so a second caller for
            // the same wallet and peer learns that it lost the claim.
            inFlightScopes.add(scopeKey(walletKey, scopePeerAddress))
        }
    }

    fun complete(
        walletAddress: String,
        peerAddress: String,
        succeeded: Boolean,
        nowMillis: Long,
    ) {
        val walletKey = walletKey(walletAddress) ?: return
        val peerAddress = normalizedPeer(peerAddress) ?: return
        synchronized(inFlightScopes) {
            // The claim is released before anything is written, so it is freed even if the commit
            // below fails and throws.
            inFlightScopes.remove(scopeKey(walletKey, peerAddress))
        }
        val state = peerState(walletKey, peerAddress)
        val editor = prefs.edit().putLong(
            lastAttemptKey(walletKey, peerAddress),
            nowMillis.coerceAtLeast(1L),
        )
        if (succeeded) {
            // Clearing the failure time and count makes the policy fall back to the success
            // window.
            editor.putLong(lastSuccessKey(walletKey, peerAddress), nowMillis.coerceAtLeast(1L))
                .remove(lastFailureKey(walletKey, peerAddress))
                .remove(failureCountKey(walletKey, peerAddress))
        } else {
            editor.putLong(lastFailureKey(walletKey, peerAddress), nowMillis.coerceAtLeast(1L))
                .putInt(
                    failureCountKey(walletKey, peerAddress),
                    (state.consecutiveFailures + 1).coerceAtMost(5),
                )
        }
        // commit writes synchronously and reports whether it succeeded, and a false result is
        // raised to the caller as an exception.
        if (!editor.commit()) {
            throw IllegalStateException("KASIA catch-up state could not be persisted.")
        }
    }

    /**
     * Missing keys read as 0, so a peer with no stored history is treated by the policy as due
     * now.
     */
    private fun peerState(
        walletKey: String,
        peerAddress: String,
    ): KasiaDormantCatchupPeerState = KasiaDormantCatchupPeerState(
        lastSuccessAtMillis = prefs.getLong(lastSuccessKey(walletKey, peerAddress), 0L),
        lastFailureAtMillis = prefs.getLong(lastFailureKey(walletKey, peerAddress), 0L),
        consecutiveFailures = prefs.getInt(failureCountKey(walletKey, peerAddress), 0),
        lastAttemptAtMillis = prefs.getLong(lastAttemptKey(walletKey, peerAddress), 0L),
    )

    private fun lastSuccessKey(walletKey: String, peerAddress: String) =
        "success:$walletKey:$peerAddress"

    private fun lastFailureKey(walletKey: String, peerAddress: String) =
        "failure:$walletKey:$peerAddress"

    private fun failureCountKey(walletKey: String, peerAddress: String) =
        "failure_count:$walletKey:$peerAddress"

    private fun lastAttemptKey(walletKey: String, peerAddress: String) =
        "attempt:$walletKey:$peerAddress"

    /**
     * Used only for inFlightScopes, not as a preference key.
     */
    private fun scopeKey(walletKey: String, peerAddress: String): String =
        "$walletKey:$peerAddress"

    // Wallet addresses are stored only as a hex SHA-256 of their normalized form.
    private fun walletKey(walletAddress: String): String? {
        val normalized = walletAddress.trim().lowercase(Locale.US).takeIf(String::isNotEmpty)
            ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray())
        // Each byte formats as two lowercase hex digits, giving a 64-character key.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun normalizedPeer(peerAddress: String): String? =
        peerAddress.trim().lowercase(Locale.US).takeIf(String::isNotEmpty)

    companion object {
        // Renaming this points the scheduler at a different preferences file, so all stored state
        // would start empty.
        const val prefsName = "alnemex_kasia_dormant_catchup_v3"
    }
}
