/*
 * Caches translation presentations as JSON strings in private SharedPreferences. The companion's
 * cacheKey builds a logical key, and keyFor hashes it behind a fixed prefix to form the stored
 * key. save writes the entry and then prunes the file back to maxEntries. load returns null for
 * entries that are absent or cannot be read.
 */
package com.alnemex.android.chat

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

class ChatTranslationPresentationStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun load(cacheKey: String): ChatTranslationPresentation? {
        val key = keyFor(cacheKey)
        val serialized = prefs.getString(key, null) ?: return null
        // A malformed string or a missing required field makes getString throw, so load returns
        // null and the bad entry stays stored.
        return runCatching {
            val json = JSONObject(serialized)
            ChatTranslationPresentation(
                originalText = json.getString("originalText"),
                translatedText = json.getString("translatedText"),
                targetLanguageCode = json.getString("targetLanguageCode"),
                detectedSourceLanguageCode = json.optString("detectedSourceLanguageCode").ifBlank { null },
                showOriginalAlongsideTranslation = json.optBoolean("showOriginalAlongsideTranslation", true),
            )
        }.getOrNull()
    }

    fun save(
        cacheKey: String,
        presentation: ChatTranslationPresentation,
    ) {
        // org.json's put drops a key whose value is null, so a null detected source is not stored.
        // On load, optString then returns blank, which is mapped back to null.
        prefs.edit()
            .putString(
                keyFor(cacheKey),
                JSONObject()
                    .put("originalText", presentation.originalText)
                    .put("translatedText", presentation.translatedText)
                    .put("targetLanguageCode", presentation.targetLanguageCode)
                    .put("detectedSourceLanguageCode", presentation.detectedSourceLanguageCode)
                    .put("showOriginalAlongsideTranslation", presentation.showOriginalAlongsideTranslation)
                    .toString(),
            )
            .apply()
        pruneIfNeeded()
    }

    fun remove(cacheKey: String) {
        prefs.edit().remove(keyFor(cacheKey)).apply()
    }

    private fun pruneIfNeeded() {
        val entries = prefs.all
        // Counts every preference, not only prefixed keys. With 513 entries, one key is removed.
        if (entries.size <= maxEntries) return
        // The keys are hex hashes, so sorted order has nothing to do with age and evicted entries
        // are effectively arbitrary.
        val keysToRemove = entries.keys
            .filter { it.startsWith(cachePrefix) }
            .sorted()
            .take((entries.size - maxEntries).coerceAtLeast(0))
        if (keysToRemove.isEmpty()) return
        prefs.edit().apply {
            keysToRemove.forEach { remove(it) }
        }.apply()
    }

    companion object {
        private const val prefsName = "alnemex_chat_translation_presentations"
        private const val maxEntries = 512
        private const val cachePrefix = "translation:"

        fun cacheKey(
            messageStableId: String,
            transportMode: ChatTranslationTransportMode,
            targetLanguageCode: String,
            text: String,
        ): String {
            // A code that normalizes to null becomes an empty segment.
            val normalizedTarget = targetLanguageCode.normalizedLanguageCodeOrNull().orEmpty()
            val textHash = sha256(text.trim())
            return listOf(
                messageStableId.trim().lowercase(Locale.ROOT),
                transportMode.wireValue,
                normalizedTarget,
                textHash,
            ).joinToString("|")
        }

        /**
         * Stored keys are the prefix followed by 64 hex digits, whatever the length of the logical
         * key.
         */
        private fun keyFor(cacheKey: String): String = "$cachePrefix${sha256(cacheKey)}"

        private fun sha256(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
            return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
        }
    }
}
