/*
 * Process-wide holder of liquidity settings. The volatile field makes updates visible across
 * threads, and both reads and writes pass through normalization.
 */
package com.alnemex.android.chat

internal object MessagingLiquidityRuntimeSettings {
    @Volatile
    private var settings: MessagingLiquiditySettings = MessagingLiquiditySettings()

    fun current(): MessagingLiquiditySettings = settings.normalized

    fun update(value: MessagingLiquiditySettings) {
        settings = value.normalized
    }
}
