/*
 * Adapts SharedPreferences to the revision persistence interface. Commit applies a batch through
 * one editor, removing keys mapped to null and storing the others as longs, and returns the
 * synchronous commit result.
 */
package com.alnemex.android.wallet

import android.content.SharedPreferences

internal class AndroidWalletRevisionPreferencesPersistence(
    private val preferences: SharedPreferences,
) : WalletRevisionPreferencesPersistence {
    override operator fun contains(key: String): Boolean = preferences.contains(key)
    override fun all(): Map<String, *> = preferences.all
    override fun commit(updates: Map<String, Long?>): Boolean {
        val editor = preferences.edit()
        updates.forEach { (key, value) -> if (value == null) editor.remove(key) else editor.putLong(key, value) }
        return editor.commit()
    }
}
