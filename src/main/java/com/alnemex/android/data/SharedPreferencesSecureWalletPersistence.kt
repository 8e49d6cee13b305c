/*
 * Adapts SharedPreferences to SecureWalletPersistence: reads pass straight through, and each batch
 * of updates goes through one editor that is committed synchronously.
 */
package com.alnemex.android.data

import android.content.SharedPreferences

internal class SharedPreferencesSecureWalletPersistence(
    private val preferences: SharedPreferences
) : SecureWalletPersistence {
    override fun contains(key: String): Boolean = preferences.contains(key)

    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        preferences.getBoolean(key, defaultValue)

    override fun all(): Map<String, *> = preferences.all

    /**
     * All entries go into one editor, so the whole batch lands in one commit, and a null value
     * removes its key.
     */
    override fun commit(updates: Map<String, Any?>): Boolean {
        val editor = preferences.edit()
        for ((key, value) in updates) {
            when (value) {
                null -> editor.remove(key)
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                else -> throw IllegalArgumentException("unsupported_wallet_preference_value")
            }
        }
        return editor.commit()
    }
}
