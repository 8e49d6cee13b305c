/*
 * Keeps one receive-route mirror in private SharedPreferences as a JSON envelope holding a storage
 * version, a generation counter and an optional encoded mirror. Every read and write runs under
 * one process-wide lock. Each persisted write goes through `advanced`, so generation rises by one
 * per write, and `replace` and the conditional `clear` compare it with a caller's expected value.
 * `load` re-evaluates the stored mirror with `effectiveAt` at the given time. It clears the entry
 * when that throws and saves the result when it differs.
 */
package com.alnemex.android.wallet.communication

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.protocol.strictInt
import org.json.JSONObject

internal class SharedPreferencesWalletReceiveRouteMirrorStore(
    context: Context,
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PreferencesName,
        Context.MODE_PRIVATE,
    ),
) : WalletReceiveRouteMirrorStore {
    companion object {
        const val PreferencesName = "alnemex_wallet_v2_receive_route_mirror"
        const val ValueKey = "public_receive_routes_v1"
        private const val StorageVersion = 1
        /**
         * Checked both when encoding and when decoding. An oversized envelope makes the save
         * return false, and an oversized stored value fails envelope decoding.
         */
        private const val MaximumStorageBytes = 12 * 1024
        /**
         * Lives in the companion object, so every instance in the process shares it. It does not
         * coordinate other processes.
         */
        private val ProcessLock = Any()

        private val EnvelopeKeys = setOf("storageVersion", "generation")
        /**
         * `decodeEnvelope` requires the key set to match exactly, so any extra key rejects the
         * envelope.
         */
        private val EnvelopeKeysWithMirror = EnvelopeKeys + "mirror"
    }

    override fun generation(): Long = synchronized(ProcessLock) { loadEnvelopeLocked().generation }

    override fun load(nowMillis: Long): WalletReceiveRouteMirror? = synchronized(ProcessLock) {
        val envelope = loadEnvelopeLocked()
        val stored = envelope.mirror ?: return@synchronized null
        // A mirror whose `effectiveAt` throws is treated as invalid and cleared, which also bumps
        // the generation.
        val valid = runCatching { stored.effectiveAt(nowMillis) }.getOrNull()
        if (valid == null) {
            clearLocked()
            return@synchronized null
        }
        // A changed result is returned only if it was saved at generation+1. A failed commit or a
        // generation at Long.MAX_VALUE yields null.
        if (valid != stored) {
            val advanced = envelope.advanced(valid)
            if (advanced != null && saveEnvelopeLocked(advanced)) valid else null
        } else {
            valid
        }
    }

    override fun replace(
        mirror: WalletReceiveRouteMirror,
        expectedGeneration: Long,
        nowMillis: Long,
    ): WalletReceiveRouteMirrorPublishResult = synchronized(ProcessLock) {
        // The incoming mirror is validated before the generation is compared, so an invalid mirror
        // reports Failed even when the generation is stale.
        val incoming = runCatching { mirror.effectiveAt(nowMillis) }.getOrNull()
            ?: return@synchronized WalletReceiveRouteMirrorPublishResult.Failed
        val envelope = loadEnvelopeLocked()
        if (envelope.generation != expectedGeneration) {
            return@synchronized WalletReceiveRouteMirrorPublishResult.GenerationChanged
        }
        // A stored mirror whose `effectiveAt` throws counts as absent, so the incoming mirror
        // overwrites it without conflict checks.
        val stored = envelope.mirror?.let { runCatching { it.effectiveAt(nowMillis) }.getOrNull() }
        if (stored != null) {
            if (stored.walletRootId != incoming.walletRootId) {
                return@synchronized WalletReceiveRouteMirrorPublishResult.RootConflict
            }
            // Example: with stored sequence 5, incoming 4 gives KeptNewer, and a different
            // incoming 5 also does. An identical incoming 5 is written again and bumps the
            // generation.
            if (incoming.sequence < stored.sequence) {
                return@synchronized WalletReceiveRouteMirrorPublishResult.KeptNewer
            }
            if (incoming.sequence == stored.sequence && incoming != stored) {
                return@synchronized WalletReceiveRouteMirrorPublishResult.KeptNewer
            }
        }
        val advanced = envelope.advanced(incoming)
            ?: return@synchronized WalletReceiveRouteMirrorPublishResult.Failed
        if (saveEnvelopeLocked(advanced)) {
            WalletReceiveRouteMirrorPublishResult.Stored
        } else {
            WalletReceiveRouteMirrorPublishResult.Failed
        }
    }

    override fun clear(): Boolean = synchronized(ProcessLock) { clearLocked() }

    override fun clear(expectedGeneration: Long): Boolean = synchronized(ProcessLock) {
        clearLocked(expectedGeneration)
    }

    private fun loadEnvelopeLocked(): StorageEnvelope {
        // A missing key or a failed read gives generation 0 with no mirror.
        val value = runCatching { preferences.getString(ValueKey, null) }.getOrNull()
            ?: return StorageEnvelope(0, null)
        val envelope = runCatching { decodeEnvelope(value) }.getOrNull()
        if (envelope != null) return envelope

        // Fall back to a bare mirror record stored without an envelope, at generation 0.
        return StorageEnvelope(0, runCatching { WalletReceiveRouteMirror.decode(value) }.getOrNull())
    }

    private fun clearLocked(expectedGeneration: Long? = null): Boolean {
        val envelope = loadEnvelopeLocked()
        if (expectedGeneration != null && envelope.generation != expectedGeneration) return false
        // Clearing writes an envelope without a mirror at generation+1 rather than removing the
        // key, so generations never reset.
        return envelope.advanced(null)?.let(::saveEnvelopeLocked) == true
    }

    private fun saveEnvelopeLocked(envelope: StorageEnvelope): Boolean = runCatching {
        val encoded = JSONObject().apply {
            put("storageVersion", StorageVersion)
            put("generation", envelope.generation)
            envelope.mirror?.let { put("mirror", it.encode()) }
        }.toString()
        require(encoded.toByteArray(Charsets.UTF_8).size <= MaximumStorageBytes)
        // `commit` writes synchronously and returns its success flag. Any exception above becomes
        // false.
        preferences.edit().putString(ValueKey, encoded).commit()
    }.getOrDefault(false)

    private fun decodeEnvelope(encoded: String): StorageEnvelope {
        require(encoded.toByteArray(Charsets.UTF_8).size <= MaximumStorageBytes)
        val root = JSONObject(encoded)
        val keys = root.keySet()
        require(keys == if (root.has("mirror")) EnvelopeKeysWithMirror else EnvelopeKeys)
        require(strictInt(root, "storageVersion") == StorageVersion)
        val generation = root.strictLong("generation")
        require(generation >= 0)
        val mirror = if (root.has("mirror")) {
            WalletReceiveRouteMirror.decode(root.strictString("mirror"))
        } else {
            null
        }
        return StorageEnvelope(generation = generation, mirror = mirror)
    }

    private data class StorageEnvelope(
        val generation: Long,
        val mirror: WalletReceiveRouteMirror?,
    ) {
        /**
         * At the maximum the counter cannot advance, and callers treat the null as a failed write.
         */
        fun advanced(mirror: WalletReceiveRouteMirror?): StorageEnvelope? = if (generation == Long.MAX_VALUE) {
            null
        } else {
            StorageEnvelope(generation = generation + 1, mirror = mirror)
        }
    }
}
