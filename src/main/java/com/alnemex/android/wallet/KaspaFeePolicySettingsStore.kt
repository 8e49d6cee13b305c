/*
 * Persists fee-policy settings in a private SharedPreferences file and passes them on to the
 * runtime settings. `load` falls back to the companion defaults for missing keys and normalizes
 * what it reads. `save` normalizes first, writes inside the persistence gate, then hands the same
 * normalized object to `KaspaFeePolicyRuntimeSettings`.
 */
package com.alnemex.android.wallet

import android.content.Context

class KaspaFeePolicySettingsStore(context: Context) {
    /**
     * The application context keeps the store from holding a caller's Activity context.
     */
    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * The multiplier is stored as the raw bits of a Double in a Long, so `Double.fromBits`
     * restores it exactly.
     */
    fun load(): KaspaFeePolicySettings {
        return KaspaFeePolicySettings(
            // Adaptive fees and automatic retry are always on, whatever the stored flags say.
            adaptiveFeeEnabled = true,
            autoFeeEscalationRetryEnabled = true,
            adaptiveFeeMaxMultiplier = Double.fromBits(
                prefs.getLong(
                    adaptiveMaxMultiplierKey,
                    KaspaFeePolicySettings.defaultAdaptiveFeeMaxMultiplier.toBits()
                )
            ),
            proactiveFeeBoostPercentage = prefs.getInt(
                proactiveBoostPercentageKey,
                KaspaFeePolicySettings.defaultProactiveFeeBoostPercentage
            ),
            proactiveFeeBoostMempoolThreshold = prefs.getInt(
                proactiveBoostMempoolThresholdKey,
                KaspaFeePolicySettings.defaultProactiveFeeBoostMempoolThreshold
            )
        ).normalized
    }

    /**
     * Only normalized values reach storage, so a later `load` reads in-range numbers. The runtime
     * update runs after the edit is queued and uses the same object.
     */
    fun save(settings: KaspaFeePolicySettings) {
        val normalized = settings.normalized
        WalletV2AdvancedPersistenceGate.withExternalMutation {
            // `apply()` updates the in-memory preferences at once and writes to disk in the
            // background, so a `load` right after `save` already sees the new values.
            prefs.edit()
                .putBoolean(adaptiveEnabledKey, true)
                .putBoolean(autoRetryEnabledKey, true)
                .putLong(adaptiveMaxMultiplierKey, normalized.adaptiveFeeMaxMultiplier.toBits())
                .putInt(proactiveBoostPercentageKey, normalized.proactiveFeeBoostPercentage)
                .putInt(proactiveBoostMempoolThresholdKey, normalized.proactiveFeeBoostMempoolThreshold)
                .apply()
        }
        KaspaFeePolicyRuntimeSettings.update(normalized)
    }

    companion object {
        private const val prefsName = "alnemex_fee_policy_settings_v1"
        private const val adaptiveEnabledKey = "adaptive_fee_enabled"
        private const val adaptiveMaxMultiplierKey = "adaptive_fee_max_multiplier"
        private const val autoRetryEnabledKey = "auto_fee_escalation_retry_enabled"
        private const val proactiveBoostPercentageKey = "proactive_fee_boost_percentage"
        private const val proactiveBoostMempoolThresholdKey = "proactive_fee_boost_mempool_threshold"
    }
}
