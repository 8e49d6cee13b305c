/*
 * Persists ChatListPreferences in one private SharedPreferences file and keeps each wallet's
 * values under keys prefixed with that wallet's canonical address, so several wallets share the
 * file without mixing. Every write goes through mutate, which enters
 * WalletV2AdvancedPersistenceGate and then a process-wide lock. Inside it, the write reads the
 * stored state, writes the changed keys with apply, and returns a fresh load, so callers get the
 * state they just produced. Before any write, activeScope copies unscoped values into the current
 * wallet's keys and records that wallet as owner, so only one wallet inherits them. A store
 * without a canonical wallet address reads defaults and skips every write.
 */
package com.alnemex.android.chat

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate
import java.util.Locale
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import org.json.JSONArray
import org.json.JSONObject

class ChatListPreferencesStore(
    context: Context,
    walletAddress: String?,
) {
    companion object {
        /**
         * This lock is shared by every store instance in the process, so read-modify-write steps
         * from stores for different wallets never interleave.
         */
        private val preferenceMutationLock = Any()
        private const val prefsName = "alnemex_chat_list_preferences"
        private const val walletScopedKeyPrefix = "wallet_scope:"
        /**
         * Holds the scope of the wallet that received the unscoped values. Once it is present, no
         * other wallet migrates them and load stops reading unscoped keys.
         */
        private const val legacyMigrationOwnerKey = "wallet_scope_legacy_migration_owner"
        private const val sortModeKey = "sort_mode"
        private const val pinnedDirectKey = "pinned_direct_addresses"
        private const val pinnedGroupKey = "pinned_group_ids"
        private const val archivedDirectKey = "archived_direct_addresses"
        private const val archivedGroupKey = "archived_group_ids"
        private const val manualOrderKey = "manual_chat_order_keys"
        private const val groupAvatarKey = "group_avatar_labels"
        private const val groupAvatarImagePathKey = "group_avatar_image_paths"
        private const val groupReadAtMillisKey = "group_read_at_millis"
        private const val groupReadMessageIdKey = "group_read_message_id"
        /**
         * Lists every unscoped key name and is used both to detect unscoped data and to copy it
         * during migration. A preference missing from this list is neither detected nor migrated.
         */
        private val preferenceKeys = listOf(
            sortModeKey,
            pinnedDirectKey,
            pinnedGroupKey,
            archivedDirectKey,
            archivedGroupKey,
            manualOrderKey,
            groupAvatarKey,
            groupAvatarImagePathKey,
            groupReadAtMillisKey,
            groupReadMessageIdKey,
        )

        /**
         * The scope's length is written before the scope itself, so scope "abc" with sort_mode
         * gives "wallet_scope:3:abc:sort_mode". Because of this, the key name cannot be read as
         * part of a scope that itself contains a colon.
         */
        private fun scopedKey(scope: String, keyName: String): String =
            "$walletScopedKeyPrefix${scope.length}:$scope:$keyName"
    }

    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    /**
     * When canonicalOrNull yields null, every read returns defaults and every write is skipped.
     */
    private val walletPreferenceScope = KaspaPubKeyAddressBindingPolicy.canonicalOrNull(walletAddress)

    init {
        // Runs the migration at construction, so a wallet that only reads still claims the
        // unscoped values before another wallet can.
        walletPreferenceScope?.let(::ensureLegacyPreferencesAssignedToFirstWallet)
    }

    fun load(): ChatListPreferences {
        val scope = walletPreferenceScope ?: return ChatListPreferences()
        // All fields are read from one snapshot of the entries, so they all reflect the same
        // state.
        prefs.all.let { all ->
            // Unscoped legacy values are read until the migration owner has been recorded.
            val useLegacyKeys = !all.containsKey(legacyMigrationOwnerKey) &&
                preferenceKeys.any(all::containsKey)
            // The same choice, unscoped name or this wallet's scoped name, applies to every field.
            fun readKey(key: String): String = if (useLegacyKeys) key else scopedKey(scope, key)

            return ChatListPreferences(
                sortMode = (all[readKey(sortModeKey)] as? String)
                    ?.let { runCatching { ChatListSortMode.valueOf(it) }.getOrNull() }
                    ?: ChatListSortMode.Recent,
                pinnedDirectAddresses = normalizedStringSet(all[readKey(pinnedDirectKey)]),
                pinnedGroupIds = normalizedStringSet(all[readKey(pinnedGroupKey)]),
                archivedDirectAddresses = normalizedStringSet(all[readKey(archivedDirectKey)]),
                archivedGroupIds = normalizedStringSet(all[readKey(archivedGroupKey)]),
                manualChatOrderKeys = decodeStringList(all[readKey(manualOrderKey)] as? String),
                groupAvatarLabels = decodeAvatarLabels(all[readKey(groupAvatarKey)] as? String),
                groupAvatarImagePaths = decodeStringMap(all[readKey(groupAvatarImagePathKey)] as? String),
                groupReadAtMillisByGroupId = decodeChatPreferenceLongMap(all[readKey(groupReadAtMillisKey)] as? String),
                groupReadMessageIdByGroupId = decodeChatPreferenceLongMap(all[readKey(groupReadMessageIdKey)] as? String),
            )
        }
    }

    /**
     * Emits the current state when collection starts and again after any change to the file,
     * including changes to other wallets' keys. distinctUntilChanged uses data class equality to
     * drop reloads equal to the previous value, and conflate lets a slow collector skip ahead to
     * the latest state.
     */
    fun observe(): Flow<ChatListPreferences> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            trySend(load())
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The first value is sent after the listener is registered, so a change that lands between
        // the two steps is still seen.
        trySend(load())
        awaitClose {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }.conflate().distinctUntilChanged()

    fun saveSortMode(mode: ChatListSortMode): ChatListPreferences = mutate {
        // The mode is stored as the enum's name, which load reads back with valueOf.
        val scope = activeScope() ?: return@mutate load()
        prefs.edit().putString(scopedKey(scope, sortModeKey), mode.name).apply()
        // apply updates SharedPreferences' in-memory state at once, so this load already sees the
        // new value even if the disk write is still pending.
        load()
    }

    fun togglePinnedDirect(address: String): ChatListPreferences = mutate {
        val key = normalizedChatPreferenceKey(address)
        // A blank address normalizes to an empty key, which is never stored, so the current state
        // is returned unchanged.
        if (key.isEmpty()) return@mutate load()
        val scope = activeScope() ?: return@mutate load()
        // By this point activeScope has recorded the migration owner, so the scoped set read here
        // is the same one that load reports.
        val current = normalizedStringSet(scope, pinnedDirectKey).toMutableSet()
        // add returns false when the key is already pinned, so one call pins an unpinned chat and
        // unpins a pinned one.
        if (!current.add(key)) {
            current.remove(key)
        }
        prefs.edit().putStringSet(scopedKey(scope, pinnedDirectKey), current).apply()
        load()
    }

    fun togglePinnedGroup(groupId: String): ChatListPreferences = mutate {
        val key = normalizedChatPreferenceKey(groupId)
        if (key.isEmpty()) return@mutate load()
        val scope = activeScope() ?: return@mutate load()
        val current = normalizedStringSet(scope, pinnedGroupKey).toMutableSet()
        if (!current.add(key)) {
            current.remove(key)
        }
        prefs.edit().putStringSet(scopedKey(scope, pinnedGroupKey), current).apply()
        load()
    }

    fun archiveDirect(address: String): ChatListPreferences =
        updateStringSet(archivedDirectKey, address, add = true)

    fun unarchiveDirect(address: String): ChatListPreferences =
        updateStringSet(archivedDirectKey, address, add = false)

    fun archiveGroup(groupId: String): ChatListPreferences =
        updateStringSet(archivedGroupKey, groupId, add = true)

    fun unarchiveGroup(groupId: String): ChatListPreferences =
        updateStringSet(archivedGroupKey, groupId, add = false)

    /**
     * Clears the pin and archive flags and removes the given manual-order entry, all through a
     * single editor.
     */
    fun removeDirect(address: String, manualKey: String? = null): ChatListPreferences = mutate {
        val key = normalizedChatPreferenceKey(address)
        if (key.isEmpty()) return@mutate load()
        val scope = activeScope() ?: return@mutate load()
        val pinned = normalizedStringSet(scope, pinnedDirectKey).toMutableSet()
        val archived = normalizedStringSet(scope, archivedDirectKey).toMutableSet()
        pinned.remove(key)
        archived.remove(key)
        // The manual key is only trimmed, not lowercased, and must match a stored order entry
        // exactly. A null or blank key leaves the order unchanged.
        val cleanedManual = manualKey?.trim()?.takeIf { it.isNotEmpty() }
        val manualOrder = decodeStringList(prefs.getString(scopedKey(scope, manualOrderKey), null))
            .let { if (cleanedManual == null) it else it.filterNot { value -> value == cleanedManual } }
        prefs.edit()
            .putStringSet(scopedKey(scope, pinnedDirectKey), pinned)
            .putStringSet(scopedKey(scope, archivedDirectKey), archived)
            .putString(scopedKey(scope, manualOrderKey), encodeStringList(manualOrder))
            .apply()
        load()
    }

    /**
     * Besides the flags and the order entry, this also clears the group's avatar label, image path
     * and read cursor, so no per-group value for this id stays stored.
     */
    fun removeGroup(groupId: String, manualKey: String? = null): ChatListPreferences = mutate {
        val key = normalizedChatPreferenceKey(groupId)
        if (key.isEmpty()) return@mutate load()
        val scope = activeScope() ?: return@mutate load()
        val pinned = normalizedStringSet(scope, pinnedGroupKey).toMutableSet()
        val archived = normalizedStringSet(scope, archivedGroupKey).toMutableSet()
        pinned.remove(key)
        archived.remove(key)
        // The maps come from load, already decoded and normalized, because they are stored as JSON
        // strings rather than as string sets.
        val current = load()
        val avatarLabels = current.groupAvatarLabels.toMutableMap().apply { remove(key) }
        val imagePaths = current.groupAvatarImagePaths.toMutableMap().apply { remove(key) }
        val readAtMillis = current.groupReadAtMillisByGroupId.toMutableMap().apply { remove(key) }
        val readMessageIds = current.groupReadMessageIdByGroupId.toMutableMap().apply { remove(key) }
        val cleanedManual = manualKey?.trim()?.takeIf { it.isNotEmpty() }
        val manualOrder = decodeStringList(prefs.getString(scopedKey(scope, manualOrderKey), null))
            .let { if (cleanedManual == null) it else it.filterNot { value -> value == cleanedManual } }
        prefs.edit()
            .putStringSet(scopedKey(scope, pinnedGroupKey), pinned)
            .putStringSet(scopedKey(scope, archivedGroupKey), archived)
            .putString(scopedKey(scope, manualOrderKey), encodeStringList(manualOrder))
            .putString(scopedKey(scope, groupAvatarKey), encodeAvatarLabels(avatarLabels))
            .putString(scopedKey(scope, groupAvatarImagePathKey), encodeStringMap(imagePaths))
            .putString(scopedKey(scope, groupReadAtMillisKey), encodeChatPreferenceLongMap(readAtMillis))
            .putString(scopedKey(scope, groupReadMessageIdKey), encodeChatPreferenceLongMap(readMessageIds))
            .apply()
        load()
    }

    fun saveGroupAvatar(groupId: String, label: String?, imagePath: String?): ChatListPreferences = mutate {
        val key = normalizedChatPreferenceKey(groupId)
        if (key.isEmpty()) return@mutate load()
        val scope = activeScope() ?: return@mutate load()
        val current = load()
        val labels = current.groupAvatarLabels.toMutableMap()
        val imagePaths = current.groupAvatarImagePaths.toMutableMap()
        // After trimming, a label keeps at most four characters, so " Team Alpha " is stored as
        // "Team". A null or blank label removes the stored one.
        val cleanedLabel = label?.trim()?.take(4).orEmpty()
        if (cleanedLabel.isBlank()) {
            labels.remove(key)
        } else {
            labels[key] = cleanedLabel
        }
        // The path is stored as given, only trimmed. A null or blank path removes the stored one.
        val cleanedPath = imagePath?.trim().orEmpty()
        if (cleanedPath.isBlank()) {
            imagePaths.remove(key)
        } else {
            imagePaths[key] = cleanedPath
        }
        prefs.edit()
            .putString(scopedKey(scope, groupAvatarKey), encodeAvatarLabels(labels))
            .putString(scopedKey(scope, groupAvatarImagePathKey), encodeStringMap(imagePaths))
            .apply()
        load()
    }

    fun markGroupRead(groupId: String, readAtMillis: Long, messageId: Long): ChatListPreferences = mutate {
        val key = normalizedChatPreferenceKey(groupId)
        if (key.isEmpty()) return@mutate load()
        val scope = activeScope() ?: return@mutate load()
        val current = load()
        // advancedTo combines the stored cursor with the new position, and its result is what gets
        // written.
        val cursor = current.groupReadCursor(key).advancedTo(readAtMillis, messageId)
        val readAt = current.groupReadAtMillisByGroupId.toMutableMap()
        val readMessageId = current.groupReadMessageIdByGroupId.toMutableMap()
        // encodeChatPreferenceLongMap drops a non-positive timestamp, so such a group reads back
        // as never read.
        readAt[key] = cursor.createdAtMillis
        // A cursor with no message id removes any stored id, so an old id never stays paired with
        // the new timestamp.
        cursor.messageId?.let { readMessageId[key] = it } ?: readMessageId.remove(key)
        prefs.edit()
            .putString(scopedKey(scope, groupReadAtMillisKey), encodeChatPreferenceLongMap(readAt))
            .putString(scopedKey(scope, groupReadMessageIdKey), encodeChatPreferenceLongMap(readMessageId))
            .apply()
        load()
    }

    /**
     * Moves the key by direction places among the chats that are currently visible, then saves the
     * result as the whole manual order, so keys missing from visibleKeys are dropped from it.
     */
    fun moveManualChatKey(key: String, direction: Int, visibleKeys: List<String>): ChatListPreferences = mutate {
        val value = key.trim()
        if (value.isEmpty() || direction == 0) return@mutate load()
        val scope = activeScope() ?: return@mutate load()
        val cleanedVisible = visibleKeys.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val current = load().manualChatOrderKeys
        // Keeps the saved order for visible keys and appends visible keys that were not yet
        // ordered. For saved [a, b, c] and visible [c, d, a], the list becomes [a, c, d] and b is
        // dropped.
        val retained = current.filter { cleanedVisible.contains(it) }
        val newVisible = cleanedVisible.filterNot { current.contains(it) }
        val ordered = (retained + newVisible).toMutableList()
        val fromIndex = ordered.indexOf(value)
        if (fromIndex < 0) return@mutate load()
        // Moves past either end are clamped, so moving c by +5 in [a, c, d] lands at index 2. A
        // move that ends where it started changes nothing.
        val targetIndex = (fromIndex + direction).coerceIn(0, ordered.lastIndex)
        if (targetIndex == fromIndex) return@mutate load()
        // removeAt followed by add at targetIndex puts the key exactly there, so moving c from
        // index 1 to 2 in [a, c, d] gives [a, d, c].
        ordered.add(targetIndex, ordered.removeAt(fromIndex))
        prefs.edit().putString(scopedKey(scope, manualOrderKey), encodeStringList(ordered)).apply()
        load()
    }

    /**
     * Unlike the toggles, this rewrites the set even when nothing changes, such as adding a key
     * that is already present or removing one that is absent.
     */
    private fun updateStringSet(key: String, value: String, add: Boolean): ChatListPreferences = mutate {
        val normalized = normalizedChatPreferenceKey(value)
        if (normalized.isEmpty()) return@mutate load()
        val scope = activeScope() ?: return@mutate load()
        val current = normalizedStringSet(scope, key).toMutableSet()
        if (add) {
            current.add(normalized)
        } else {
            current.remove(normalized)
        }
        prefs.edit().putStringSet(scopedKey(scope, key), current).apply()
        load()
    }

    private fun normalizedStringSet(scope: String, keyName: String): Set<String> =
        normalizedStringSet(prefs.all[scopedKey(scope, keyName)])

    /**
     * Drops non-string elements and blank entries, and merges entries that differ only in case or
     * spacing, so {" Ab ", "ab", ""} becomes {"ab"}.
     */
    private fun normalizedStringSet(raw: Any?): Set<String> =
        (raw as? Set<*>).orEmpty()
            .filterIsInstance<String>()
            .map(::normalizedChatPreferenceKey)
            .filter { it.isNotEmpty() }
            .toSet()

    /**
     * Every write calls this first, so the migration has run and load reads scoped keys before any
     * scoped value changes.
     */
    private fun activeScope(): String? {
        val scope = walletPreferenceScope ?: return null
        ensureLegacyPreferencesAssignedToFirstWallet(scope)
        return scope
    }

    private fun ensureLegacyPreferencesAssignedToFirstWallet(scope: String) {
        // The owner key is checked once without the lock as a quick exit and again inside it,
        // because another store may record an owner in between.
        if (prefs.contains(legacyMigrationOwnerKey)) return
        mutate {
            if (prefs.contains(legacyMigrationOwnerKey)) return@mutate
            val edit = prefs.edit()
            preferenceKeys.forEach { key ->
                val scopedKey = scopedKey(scope, key)
                // A value the wallet already holds under its scoped key is kept. Only missing
                // values are filled from unscoped keys, which stay in place.
                if (!prefs.contains(scopedKey) && prefs.contains(key)) {
                    // The four set keys are normalized as they are copied. Any other key is copied
                    // only if it holds a String, so values of other types are skipped.
                    when (key) {
                        pinnedDirectKey,
                        pinnedGroupKey,
                        archivedDirectKey,
                        archivedGroupKey -> edit.putStringSet(scopedKey, normalizedStringSet(prefs.all[key]))
                        else -> (prefs.all[key] as? String)?.let { edit.putString(scopedKey, it) }
                    }
                }
            }
            // commit writes synchronously, unlike apply. The owner is recorded even when nothing
            // was copied, so the first wallet to reach this point claims the unscoped values.
            edit.putString(legacyMigrationOwnerKey, scope).commit()
        }
    }

    private fun <T> mutate(block: () -> T): T {
        // The gate is entered before the lock, and every write path takes them in this same order.
        return WalletV2AdvancedPersistenceGate.withExternalMutation {
            synchronized(preferenceMutationLock) { block() }
        }
    }

    /**
     * Invalid or blank JSON gives an empty map. Keys are normalized and labels are cut to four
     * characters, so two stored keys that differ only in case or spacing collapse into one entry.
     */
    private fun decodeAvatarLabels(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        json.keys().forEach { rawKey ->
            val key = normalizedChatPreferenceKey(rawKey)
            val label = json.optString(rawKey).trim().take(4)
            if (key.isNotEmpty() && label.isNotEmpty()) {
                result[key] = label
            }
        }
        return result
    }

    /**
     * Applies the same normalizing and four-character limit as decodeAvatarLabels, so a value
     * written here reads back unchanged. Blank keys or labels are left out.
     */
    private fun encodeAvatarLabels(labels: Map<String, String>): String {
        val json = JSONObject()
        labels.forEach { (key, value) ->
            val normalizedKey = normalizedChatPreferenceKey(key)
            val normalizedValue = value.trim().take(4)
            if (normalizedKey.isNotEmpty() && normalizedValue.isNotEmpty()) {
                json.put(normalizedKey, normalizedValue)
            }
        }
        return json.toString()
    }

    /**
     * Works like decodeAvatarLabels but without the length limit on values.
     */
    private fun decodeStringMap(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        json.keys().forEach { rawKey ->
            val key = normalizedChatPreferenceKey(rawKey)
            val value = json.optString(rawKey).trim()
            if (key.isNotEmpty() && value.isNotEmpty()) {
                result[key] = value
            }
        }
        return result
    }

    private fun encodeStringMap(values: Map<String, String>): String {
        val json = JSONObject()
        values.forEach { (key, value) ->
            val normalizedKey = normalizedChatPreferenceKey(key)
            val normalizedValue = value.trim()
            if (normalizedKey.isNotEmpty() && normalizedValue.isNotEmpty()) {
                json.put(normalizedKey, normalizedValue)
            }
        }
        return json.toString()
    }

    /**
     * Entries are trimmed but keep their case. Blank entries are dropped, and a repeat keeps only
     * its first position, so [" a", "b", "a"] reads as [a, b].
     */
    private fun decodeStringList(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        val json = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until json.length())
            .mapNotNull { index -> json.optString(index).trim().takeIf { it.isNotEmpty() } }
            .distinct()
    }

    /**
     * Applies the same trimming and de-duplication as decodeStringList before writing.
     */
    private fun encodeStringList(values: List<String>): String {
        val json = JSONArray()
        values
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach(json::put)
        return json.toString()
    }
}

/**
 * optLong reads a non-numeric value as 0, and such values are dropped along with negative ones, so
 * only positive values remain: {"G1": 5, "g2": 0} becomes {g1: 5}.
 */
internal fun decodeChatPreferenceLongMap(raw: String?): Map<String, Long> {
    if (raw.isNullOrBlank()) return emptyMap()
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
    return buildMap {
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val normalizedKey = normalizedChatPreferenceKey(key)
            val value = json.optLong(key, 0L)
            if (normalizedKey.isNotEmpty() && value > 0L) {
                put(normalizedKey, value)
            }
        }
    }
}

/**
 * Non-positive values are left out, so storing 0 for a key removes it.
 */
internal fun encodeChatPreferenceLongMap(values: Map<String, Long>): String {
    return JSONObject().apply {
        values.forEach { (key, value) ->
            val normalizedKey = normalizedChatPreferenceKey(key)
            if (normalizedKey.isNotEmpty() && value > 0L) {
                put(normalizedKey, value)
            }
        }
    }.toString()
}

internal fun normalizedChatPreferenceKey(value: String): String {
    return value.trim().lowercase(Locale.US)
}
