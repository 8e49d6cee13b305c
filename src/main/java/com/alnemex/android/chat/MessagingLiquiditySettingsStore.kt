/*
 * Persists liquidity settings in private SharedPreferences and keeps the runtime holder in step
 * whenever settings are saved.
 */
package com.alnemex.android.chat

import android.content.Context
import android.content.SharedPreferences

internal class MessagingLiquiditySettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * A missing key reads as the default of 4. Stored values are normalized again on load, and
     * load does not update the runtime holder.
     */
    fun load(): MessagingLiquiditySettings {
        return MessagingLiquiditySettings(
            preparedUtxoCount = prefs.getInt(
                preparedUtxoCountKey,
                MessagingLiquiditySettings.defaultPreparedUtxoCount
            )
        ).normalized
    }

    /**
     * apply writes asynchronously, so the runtime holder is updated at once and the normalized
     * value is returned for the caller to use.
     */
    fun save(settings: MessagingLiquiditySettings): MessagingLiquiditySettings {
        val normalized = settings.normalized
        prefs.edit()
            .putInt(preparedUtxoCountKey, normalized.preparedUtxoCount)
            .apply()
        MessagingLiquidityRuntimeSettings.update(normalized)
        return normalized
    }

    private companion object {
        private const val prefsName = "alnemex_messaging_liquidity_settings"
        private const val preparedUtxoCountKey = "prepared_utxo_count"
    }
}
