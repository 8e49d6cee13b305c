/*
 * Backs FastSendRoutePreferenceStorage with Android SharedPreferences; missing keys read as null,
 * and writes and removals are applied asynchronously.
 */
package com.alnemex.android.fast

import android.content.SharedPreferences

internal class SharedPreferencesFastSendRoutePreferenceStorage(
    private val preferences: SharedPreferences,
) : FastSendRoutePreferenceStorage {

    override fun readString(key: String): String? = preferences.getString(key, null)

    override fun writeStrings(values: Map<String, String>) {
        val editor = preferences.edit()
        // All values share one editor, so one apply commits the whole batch.
        values.forEach { (key, value) -> editor.putString(key, value) }
        editor.apply()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
