/*
 * Keeps, for each device, a SHA-256 token of the normalized owner address, wallet binding hash and
 * wallet revision, and reports whether a given triple matches it. isCurrent only compares.
 * ensureCurrent compares too, and on a mismatch it resets all peer transport state before storing
 * the new token. Both run under one shared lock, so a check cannot interleave with a replacement.
 */
package com.alnemex.android.profile

import android.content.Context
import java.security.MessageDigest
import java.util.Locale

internal object ProfileAvatarV2OwnerAuthorityFence {
    private const val preferencesName = "alnemex_avatar_v2_owner_authority_fence_device"
    private const val tokenKey = "exact_owner_token_sha256"
    /**
     * Held by both public methods, so within this process a read-and-compare and a
     * reset-then-store never overlap.
     */
    private val lock = Any()

    fun isCurrent(
        context: Context,
        ownerAddress: String,
        walletBindingHash: String,
        walletRevision: Long,
    ): Boolean {
        return synchronized(lock) {
            val owner = ownerAddress.trim().lowercase(Locale.US)
            val binding = walletBindingHash.trim().lowercase(Locale.US)
            // Rejects a blank owner, a non-positive revision, or a binding that is not 64 hex
            // characters; input is lowercased first, so an uppercase hex binding is accepted.
            if (owner.isEmpty() || binding.length != 64 || !binding.all { it in "0123456789abcdef" } ||
                walletRevision <= 0L
            ) return false
            context.applicationContext
                .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                .getString(tokenKey, null) ==
                sha256(listOf(owner, binding, walletRevision.toString()).joinToString("\u0000"))
        }
    }

    fun ensureCurrent(
        context: Context,
        ownerAddress: String,
        walletBindingHash: String,
        walletRevision: Long,
    ): Boolean {
        return synchronized(lock) {
            val owner = ownerAddress.trim().lowercase(Locale.US)
            val binding = walletBindingHash.trim().lowercase(Locale.US)
            if (owner.isEmpty() || binding.length != 64 || !binding.all { it in "0123456789abcdef" } ||
                walletRevision <= 0L
            ) return false
            val token = sha256(listOf(owner, binding, walletRevision.toString()).joinToString("\u0000"))
            val preferences = context.applicationContext
                .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            // When the token already matches, nothing is reset; otherwise the token is stored only
            // if the reset returns true, and commit writes synchronously and returns false on
            // failure.
            if (preferences.getString(tokenKey, null) == token) return true
            // A new owner token invalidates all peer transport state before it is stored.
            return ProfileAvatarV2PeerLifecycle.resetAllTransportAfterRestore(context) &&
                preferences.edit().putString(tokenKey, token).commit()
        }
    }

    /**
     * Two lowercase hex characters per byte, giving 64 characters that match the stored token's
     * format.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
