package com.alnemex.android.growth

import android.content.SharedPreferences

/** Keeps the sealed Install Referrer state under one key; commit makes each write synchronous. */
internal class SharedPreferencesGrowthDirectInstallReferrerStatePersistence(
    private val preferences: SharedPreferences,
) : GrowthDirectInstallReferrerStatePersistence {
    override fun read(): String? =
        preferences.getString(GrowthDirectInstallReferrerStateStore.recordKey, null)

    override fun write(value: String): Boolean =
        preferences.edit().putString(GrowthDirectInstallReferrerStateStore.recordKey, value).commit()
}
