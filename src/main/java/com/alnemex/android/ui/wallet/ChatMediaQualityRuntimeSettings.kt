/*
 * Holds the quality tier in memory, Standard until update is called; it is volatile so a write on
 * one thread is seen by reads on others.
 */
package com.alnemex.android.ui.wallet

internal object ChatMediaQualityRuntimeSettings {
    @Volatile
    var current: ChatMediaQualityTier = ChatMediaQualityTier.Standard
        private set

    fun update(tier: ChatMediaQualityTier) {
        current = tier
    }
}
