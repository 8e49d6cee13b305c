/*
 * Keeps local curation state as one encoded string under a single SharedPreferences key.
 */
package com.alnemex.android.pulse

import android.content.SharedPreferences

class PulseV2SharedPreferencesLocalCurationStore(
    private val preferences: SharedPreferences,
    private val key: String = defaultKey
) : PulseV2LocalCurationStore {
    override suspend fun load(): PulseV2LocalCurationState {
        // An absent key yields a fresh default state; stored text is handed to
        // PulseV2LocalCurationCodec.decode.
        val raw = preferences.getString(key, null) ?: return PulseV2LocalCurationState()
        return PulseV2LocalCurationCodec.decode(raw)
    }

    override suspend fun save(state: PulseV2LocalCurationState) {
        // apply() commits in memory at once and writes to disk in the background, so save returns
        // before persistence finishes.
        preferences.edit()
            .putString(key, PulseV2LocalCurationCodec.encode(state))
            .apply()
    }

    companion object {
        const val defaultKey: String = "alnemex.pulse.v2.local-curation.v1"
    }
}
