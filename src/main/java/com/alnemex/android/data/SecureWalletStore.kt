/*
 * Keeps one active wallet, a logged-out flag, archived wallets keyed by normalized address, and
 * per-wallet root metadata in a key-value persistence layer, encoding payloads through a codec.
 * Every read and write takes one process-wide lock, and writes also run inside
 * WalletV2AdvancedPersistenceGate.withExternalMutation. Checked writes go through commitOrThrow,
 * which records the old values of the touched keys, commits them as one batch, and writes the old
 * values back if the commit fails. Legacy variants commit without checking the result. Exact-state
 * snapshots and the JSON journal helpers below let a restore flow capture, verify and put back the
 * whole preference map.
 */
package com.alnemex.android.data

import android.content.Context
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SecureWalletStore private constructor(
    private val persistence: SecureWalletPersistence,
    private val codec: StoredWalletPayloadCodec,
    private val configuration: SecureWalletStoreConfiguration
) {
    /**
     * Public entry point; uses the production preference file name and keystore alias.
     */
    constructor(context: Context) : this(context, productionConfiguration)

    internal constructor(
        context: Context,
        configuration: SecureWalletStoreConfiguration
    ) : this(
        persistence = SharedPreferencesSecureWalletPersistence(
            context.applicationContext.getSharedPreferences(configuration.prefsName, Context.MODE_PRIVATE)
        ),
        codec = AndroidKeyStoreStoredWalletPayloadCodec(configuration.keyAlias),
        configuration = configuration
    )

    /**
     * Injects persistence and codec while keeping the production configuration; the Unit argument
     * carries no data and only selects this overload.
     */
    internal constructor(
        persistence: SecureWalletPersistence,
        codec: StoredWalletPayloadCodec,
        testing: Unit
    ) : this(
        persistence = persistence,
        codec = codec,
        configuration = productionConfiguration
    )

    /**
     * Returns null when no payload is stored; otherwise whatever codec.decode yields or throws for
     * the stored string.
     */
    fun load(): StoredWallet? = synchronized(processPersistenceLock) {
        persistence.getString(walletPayloadKey)?.let(codec::decode)
    }

    internal fun loadForRecoveryRevisionPreflight(): StoredWallet? = synchronized(processPersistenceLock) {
        persistence.getString(walletPayloadKey)?.let(codec::decodeForRecoveryRevisionPreflight)
    }

    /**
     * Checks only that the key is present, without decoding it, so a payload that cannot be
     * decoded still counts.
     */
    fun hasWallet(): Boolean = synchronized(processPersistenceLock) {
        persistence.contains(walletPayloadKey)
    }

    fun isSessionLoggedOut(): Boolean = synchronized(processPersistenceLock) {
        // The flag counts only while an active payload exists, so a stale flag left after the
        // payload is gone reads as false.
        persistence.contains(walletPayloadKey) && persistence.getBoolean(walletSessionLoggedOutKey, false)
    }

    fun setSessionLoggedOut(loggedOut: Boolean) = WalletV2AdvancedPersistenceGate.withExternalMutation {
        synchronized(processPersistenceLock) {
            // The stored flag is forced to false when no active payload exists;
            // setSessionLoggedOut(true) with no wallet writes false.
            commitOrThrow(
                mapOf(
                    walletSessionLoggedOutKey to (loggedOut && persistence.contains(walletPayloadKey))
                )
            )
        }
    }

    /**
     * Same rule as setSessionLoggedOut, but the commit result is ignored and nothing is rolled
     * back.
     */
    internal fun setSessionLoggedOutLegacy(
        loggedOut: Boolean
    ) = WalletV2AdvancedPersistenceGate.withExternalMutation {
        synchronized(processPersistenceLock) {
            commitLegacy(
                mapOf(
                    walletSessionLoggedOutKey to (loggedOut && persistence.contains(walletPayloadKey))
                )
            )
        }
    }

    /**
     * Encoding runs before the lock is taken, so a codec failure throws without touching
     * persistence; the logged-out flag is reset in the same batch.
     */
    fun save(wallet: StoredWallet) {
        commitOrThrow(
            mapOf(
                walletPayloadKey to codec.encode(wallet),
                walletSessionLoggedOutKey to false
            )
        )
    }

    internal fun saveLegacy(wallet: StoredWallet) {
        commitLegacy(
            mapOf(
                walletPayloadKey to codec.encode(wallet),
                walletSessionLoggedOutKey to false
            )
        )
    }

    /**
     * One encoded string is written to both the active key and the archive key, so the two copies
     * stay byte-identical.
     */
    fun saveActiveAndArchived(wallet: StoredWallet) {
        val encoded = codec.encode(wallet)
        commitOrThrow(
            mapOf(
                walletPayloadKey to encoded,
                walletSessionLoggedOutKey to false,
                archivedWalletPayloadKey(wallet.address) to encoded
            )
        )
    }

    /**
     * Entries that are not strings or fail to decode are skipped silently; results are sorted
     * newest createdAtMillis first, with ties ordered by address.
     */
    fun archivedWallets(): List<StoredWallet> {
        return synchronized(processPersistenceLock) {
            persistence.all()
                .asSequence()
                .filter { (key, value) -> key.startsWith(archivedWalletPayloadPrefix) && value is String }
                .mapNotNull { (_, value) -> runCatching { codec.decode(value as String) }.getOrNull() }
                .sortedWith(compareByDescending<StoredWallet> { it.createdAtMillis }.thenBy { it.address })
                .toList()
        }
    }

    fun saveArchivedWallet(wallet: StoredWallet) {
        commitOrThrow(
            mapOf(
                archivedWalletPayloadKey(wallet.address) to codec.encode(wallet)
            )
        )
    }

    internal fun saveArchivedWalletLegacy(wallet: StoredWallet) {
        commitLegacy(
            mapOf(
                archivedWalletPayloadKey(wallet.address) to codec.encode(wallet)
            )
        )
    }

    /**
     * Leaves the active payload in place; only the archive copy and the logged-out flag change.
     */
    fun archiveAndSetLoggedOut(wallet: StoredWallet) {
        commitOrThrow(
            mapOf(
                archivedWalletPayloadKey(wallet.address) to codec.encode(wallet),
                walletSessionLoggedOutKey to true
            )
        )
    }

    /**
     * The address goes through archivedWalletPayloadKey, so " 0xAB " and "0xab" find the same
     * entry.
     */
    fun loadArchivedWallet(address: String): StoredWallet? = synchronized(processPersistenceLock) {
        persistence.getString(archivedWalletPayloadKey(address))?.let(codec::decode)
    }

    internal fun loadArchivedWalletForRecoveryRevisionPreflight(address: String): StoredWallet? {
        return synchronized(processPersistenceLock) {
            persistence.getString(archivedWalletPayloadKey(address))?.let(codec::decodeForRecoveryRevisionPreflight)
        }
    }

    fun loadWalletRootMetadata(wallet: StoredWallet): WalletRootMetadata? = synchronized(processPersistenceLock) {
        persistence.getString(configuration.walletRootMetadataKey(wallet.address))?.let {
            codec.decodeWalletRootMetadata(it, wallet)
        }
    }

    fun loadOrCreateWalletRootMetadata(
        wallet: StoredWallet,
        proposed: WalletRootMetadata
    ): WalletRootMetadata = WalletV2AdvancedPersistenceGate.withExternalMutation {
        synchronized(processPersistenceLock) {
            // Validation runs before the stored value is checked, so it applies even when existing
            // metadata is returned.
            val validated = proposed.validatedFor(wallet)
            val key = configuration.walletRootMetadataKey(wallet.address)
            val existing = persistence.getString(key)
            // The first stored metadata wins: a later call returns the decoded stored value and
            // discards the proposal.
            if (existing != null) {
                return@synchronized codec.decodeWalletRootMetadata(existing, wallet)
            }
            // commitOrThrow takes the same lock again; JVM monitors are reentrant, so this nested
            // call does not deadlock.
            commitOrThrow(
                mapOf(key to codec.encodeWalletRootMetadata(validated))
            )
            validated
        }
    }

    /**
     * Delete methods pass null as the value to remove a key.
     */
    fun deleteWalletRootMetadata(address: String) {
        commitOrThrow(
            mapOf(
                configuration.walletRootMetadataKey(address) to null
            )
        )
    }

    fun deleteArchivedWallet(address: String) {
        commitOrThrow(
            mapOf(
                archivedWalletPayloadKey(address) to null
            )
        )
    }

    internal fun deleteArchivedWalletLegacy(address: String) {
        commitLegacy(
            mapOf(
                archivedWalletPayloadKey(address) to null
            )
        )
    }

    /**
     * Archived wallets and root metadata are left in place.
     */
    fun clear() {
        commitOrThrow(
            mapOf(
                walletPayloadKey to null,
                walletSessionLoggedOutKey to null
            )
        )
    }

    internal fun clearLegacy() {
        commitLegacy(
            mapOf(
                walletPayloadKey to null,
                walletSessionLoggedOutKey to null
            )
        )
    }

    fun clearActiveAndDeleteArchive(address: String) {
        commitOrThrow(
            mapOf(
                walletPayloadKey to null,
                walletSessionLoggedOutKey to null,
                archivedWalletPayloadKey(address) to null
            )
        )
    }

    fun saveRestoredWallets(wallets: List<StoredWallet>) {
        // An empty list writes nothing, leaving the current active wallet and flag as they are.
        if (wallets.isEmpty()) return
        // associate keeps the last wallet for a repeated key, so "0xAB" followed by "0xab" stores
        // only the second.
        val updates: MutableMap<String, Any?> = wallets.associate { archivedWalletPayloadKey(it.address) to codec.encode(it) }
            .toMutableMap()
        // The first wallet in the list becomes the active one, committed in the same batch as the
        // archives.
        updates[walletPayloadKey] = codec.encode(wallets.first())
        updates[walletSessionLoggedOutKey] = false
        commitOrThrow(updates)
    }

    internal fun captureExactStateForRestore(): SecureWalletExactStateSnapshot {
        return synchronized(processPersistenceLock) {
            try {
                // Values are copied so later changes to stored string sets do not alter the
                // snapshot.
                SecureWalletExactStateSnapshot(persistence.all().copyPreferenceValues())
            } catch (error: Exception) {
                throw SecureWalletMutationException(error)
            }
        }
    }

    internal fun restoreExactStateAfterFailedRestore(
        snapshot: SecureWalletExactStateSnapshot
    ) = WalletV2AdvancedPersistenceGate.withExternalMutation {
        synchronized(processPersistenceLock) {
            // The pre-restore state is captured first so it can be written back if the restore
            // does not verify.
            val current = try {
                persistence.all().copyPreferenceValues()
            } catch (error: Exception) {
                throw SecureWalletMutationException(error)
            }
            // Success needs both a true commit and a read-back that matches the snapshot; any
            // exception counts as failure.
            val restored = try {
                persistence.commit(snapshot.restoreUpdates(current.keys)) &&
                    snapshot.matches(persistence.all())
            } catch (error: Exception) {
                false
            }
            if (restored) return@synchronized
            // Put back the state that was present before the failed restore attempt.
            val rollbackFailure = runCatching {
                if (!persistence.commit(
                        SecureWalletExactStateSnapshot(current).restoreUpdates(persistence.all().keys)
                    )
                ) {
                    throw SecureWalletMutationException()
                }
            }.exceptionOrNull()
            // Throws even when the rollback succeeds; the cause is the rollback error, or null if
            // there was none.
            throw SecureWalletMutationException(rollbackFailure)
        }
    }

    internal fun exactStateMatches(snapshot: SecureWalletExactStateSnapshot): Boolean {
        return synchronized(processPersistenceLock) {
            // Any error while reading or comparing is reported as a mismatch rather than thrown.
            runCatching { snapshot.matches(persistence.all()) }.getOrDefault(false)
        }
    }

    private fun commitOrThrow(updates: Map<String, Any?>) = WalletV2AdvancedPersistenceGate.withExternalMutation {
        synchronized(processPersistenceLock) {
        val previous = try {
            persistence.all()
        } catch (error: Exception) {
            throw SecureWalletMutationException(error)
        }
        // Previous values of the touched keys, used to roll back a failed commit.
        val rollbackUpdates = updates.keys.associateWith { key ->
            if (previous.containsKey(key)) previous[key] else null
        }
        var commitFailure: Exception? = null
        val committed = try {
            persistence.commit(updates)
        } catch (error: Exception) {
            commitFailure = error
            false
        }
        if (!committed) {
            // A false result from the rollback commit is not reported; only a thrown rollback
            // error is attached as suppressed.
            val rollbackFailure = runCatching { persistence.commit(rollbackUpdates) }.exceptionOrNull()
            throw SecureWalletMutationException(commitFailure).also { exception ->
                rollbackFailure?.let(exception::addSuppressed)
            }
        }
        Unit
        }
    }

    /**
     * No result check, rollback or exception wrapping: errors from persistence.commit propagate as
     * thrown.
     */
    private fun commitLegacy(
        updates: Map<String, Any?>
    ) {
        WalletV2AdvancedPersistenceGate.withExternalMutation {
            synchronized(processPersistenceLock) {
                persistence.commit(updates)
            }
        }
    }

    companion object {
        /**
         * Builds a new instance each call; instances share state only through the preference file
         * and the lock.
         */
        fun get(context: Context): SecureWalletStore = SecureWalletStore(context)

        const val prefsName = "alnemex_secure_wallet_v1"
        const val walletPayloadKey = "wallet_payload"
        const val walletSessionLoggedOutKey = "wallet_session_logged_out"
        const val archivedWalletPayloadPrefix = "wallet_archived_payload_v1_"
        /**
         * Shared by every instance in the process, so stores built with different configurations
         * still serialize against each other.
         */
        private val processPersistenceLock = Any()
        private val productionConfiguration = SecureWalletStoreConfiguration(
            prefsName = prefsName,
            keyAlias = "alnemex_wallet_payload_v1"
        )

        /**
         * Trims, lowercases with the root locale, and replaces ':' with '_'; " 0xAB:cd " becomes
         * wallet_archived_payload_v1_0xab_cd.
         */
        fun archivedWalletPayloadKey(address: String): String {
            return archivedWalletPayloadPrefix + address.trim()
                .lowercase(Locale.ROOT)
                .replace(':', '_')
        }
    }
}

@Throws(JSONException::class)
internal fun encodeRestoreJournalPreference(key: String, value: Any?): JSONObject {
    // Keys must be non-blank and at most 512 characters, the same limit the decoder enforces.
    if (key.isBlank() || key.length > 512) throw SecureWalletMutationException()
    val result = JSONObject().put("key", key)
    // Only the preference value types handled here are accepted; null, doubles and any other type
    // throw.
    when (value) {
        is String -> result.put("type", "string").put("value", value)
        is Boolean -> result.put("type", "boolean").put("value", value)
        is Int -> result.put("type", "int").put("value", value)
        is Long -> result.put("type", "long").put("value", value)
        is Float -> result.put("type", "float").put("value", value)
        is Set<*> -> {
            // Elements are sorted so equal sets encode to identical JSON.
            result.put("type", "string_set").put("value", JSONArray(value.filterIsInstance<String>().sorted()))
            // Any non-string element rejects the whole entry, even though the put above already
            // ran.
            if (value.any { it !is String }) throw SecureWalletMutationException()
        }
        else -> throw SecureWalletMutationException()
    }
    return result
}

internal fun decodeRestoreJournalPreference(entry: JSONObject): Pair<String, Any?> {
    val fields = entry.keys().asSequence().toSet()
    // Requires exactly key, type and value, so extra or missing fields fail instead of being
    // ignored.
    if (fields != setOf("key", "type", "value")) throw SecureWalletMutationException()
    val key = entry.optString("key")
    if (key.isBlank() || key.length > 512) throw SecureWalletMutationException()
    val value = when (entry.optString("type")) {
        "string" -> entry.opt("value") as? String ?: throw SecureWalletMutationException()
        "boolean" -> entry.opt("value") as? Boolean ?: throw SecureWalletMutationException()
        "int" -> entry.opt("value") as? Int ?: throw SecureWalletMutationException()
        "long" -> when (val raw = entry.opt("value")) {
            is Long -> raw
            is Int -> raw.toLong()
            else -> throw SecureWalletMutationException()
        }
        "float" -> ((entry.opt("value") as? Number)?.toFloat()) ?: throw SecureWalletMutationException()
        "string_set" -> {
            val array = entry.optJSONArray("value") ?: throw SecureWalletMutationException()
            LinkedHashSet<String>().apply {
                for (index in 0 until array.length()) {
                    val item = array.opt(index) as? String ?: throw SecureWalletMutationException()
                    // A repeated item is rejected rather than collapsed into the set.
                    if (!add(item)) throw SecureWalletMutationException()
                }
            }
        }
        else -> throw SecureWalletMutationException()
    }
    return key to value
}

// Reads an integral value only; doubles and strings yield null instead of being coerced.
fun JSONObject.strictSignedInt64(name: String): Long? {
    // A JSON null reaches the else branch and also yields null.
    if (!has(name)) return null
    return when (val value = opt(name)) {
        is Long -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        else -> null
    }
}

/**
 * Builds a new map with each value passed through copyPreferenceValue.
 */
internal fun Map<String, *>.copyPreferenceValues(): Map<String, Any?> {
    return buildMap {
        for ((key, value) in this@copyPreferenceValues) put(key, value.copyPreferenceValue())
    }
}

/**
 * Sets become new sets keeping only String elements; other values are returned as they are.
 */
internal fun Any?.copyPreferenceValue(): Any? = when (this) {
    is Set<*> -> filterIsInstance<String>().toSet()
    else -> this
}
