package com.alnemex.android.growth

import android.content.SharedPreferences

/** Keeps the sealed pending-invite record under one key; commit makes each write synchronous. */
internal class SharedPreferencesGrowthPendingInvitePersistence(
    private val preferences: SharedPreferences,
) : GrowthPendingInvitePersistence {
    override fun read(): String? = preferences.getString(GrowthPendingInviteStore.recordKey, null)

    override fun write(value: String): Boolean =
        preferences.edit().putString(GrowthPendingInviteStore.recordKey, value).commit()

    override fun clear(): Boolean = preferences.edit().remove(GrowthPendingInviteStore.recordKey).commit()
}
