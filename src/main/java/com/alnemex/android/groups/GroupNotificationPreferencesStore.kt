/*
 * Keeps an on/off notification flag for each group in one private, app-wide preferences file. The
 * key is the group id trimmed and lowercased, so ids that differ only by case or surrounding
 * spaces share one flag.
 */
package com.alnemex.android.groups

import android.content.Context
import android.content.SharedPreferences

class GroupNotificationPreferencesStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "alnemex_group_notifications_v1",
        Context.MODE_PRIVATE,
    )

    fun isEnabled(groupId: String): Boolean {
        // Groups that were never set read as disabled.
        return preferences.getBoolean(normalizedKey(groupId), /* defValue = */ false)
    }

    fun setEnabled(groupId: String, enabled: Boolean) {
        val key = normalizedKey(groupId)
        // A blank or all-whitespace id gives an empty key, and that key is never written.
        if (key.isEmpty()) {
            return
        }
        preferences.edit().putBoolean(key, enabled).apply()
    }

    private fun normalizedKey(rawKey: String): String {
        return rawKey.trim().lowercase()
    }
}
