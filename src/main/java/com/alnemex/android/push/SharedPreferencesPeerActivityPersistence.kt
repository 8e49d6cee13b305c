/*
 * Stores one timestamp per pair of local wallet and peer address in SharedPreferences, keyed by a
 * prefixed SHA-256 hex digest of the pair.
 */
package com.alnemex.android.push

import android.content.SharedPreferences
import java.security.MessageDigest

internal class SharedPreferencesPeerActivityPersistence(
    private val preferences: SharedPreferences,
) : AlneMexPeerActivityPersistence {
    override fun read(key: AlneMexPeerActivityKey): Long? {
        val preferenceKey = preferenceKey(key)
        if (!preferences.contains(preferenceKey)) {
            return null
        }

        // If a value of another type is stored under this key, getLong throws, and that becomes
        // null here.
        return runCatching { preferences.getLong(preferenceKey, 0L) }.getOrNull()
    }

    override fun write(key: AlneMexPeerActivityKey, timestampMillis: Long) {
        preferences.edit()
            .putLong(preferenceKey(key), timestampMillis)
            .apply()
    }

    private fun preferenceKey(key: AlneMexPeerActivityKey): String {
        // The NUL separator keeps pairs such as "ab","c" and "a","bc" from hashing the same. Each
        // digest byte becomes two lowercase hex digits.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${key.localWalletAddress}\u0000${key.peerAddress}".toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
        return "$activityKeyPrefix$digest"
    }

    private companion object {
        const val activityKeyPrefix = "peer_activity_v1_"
    }
}
