/*
 * Persists the chosen quality tier in a private shared-preferences file and mirrors it into the
 * in-memory runtime setting. load reads the stored string and falls back to Standard when it is
 * missing or unknown, but does not update the runtime value itself. save writes asynchronously
 * with apply and updates the runtime tier, both inside
 * WalletV2AdvancedPersistenceGate.withExternalMutation.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate

internal class ChatMediaQualitySettingsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun load(): ChatMediaQualityTier {
        return ChatMediaQualityTier.fromStorageValue(prefs.getString(keyMediaQualityTier, null))
    }

    fun save(tier: ChatMediaQualityTier) {
        WalletV2AdvancedPersistenceGate.withExternalMutation {
            prefs.edit()
                .putString(keyMediaQualityTier, tier.storageValue)
                .apply()
            ChatMediaQualityRuntimeSettings.update(tier)
        }
    }

    companion object {
        private const val prefsName = "alnemex_chat_media_quality"
        private const val keyMediaQualityTier = "media_quality_tier"
    }
}
