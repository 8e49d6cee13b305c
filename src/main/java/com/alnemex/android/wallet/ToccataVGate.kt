package com.alnemex.android.wallet

/**
 * Production entry point for the Toccata V-gate. No network probe is performed.
 */
object ToccataVGate {
    @Volatile
    private var overrideMode: ToccataVGateMode = ToccataVGateMode.Auto

    internal fun setOverrideForDebug(mode: ToccataVGateMode) {
        overrideMode = mode
    }

    /**
     * Passes allowLegacyDebugOverride = false, so even a ForceOff override yields Toccata fees
     * here.
     */
    suspend fun resolve(): ToccataFeePolicyDecision =
        ToccataFeePolicyResolver.resolve(
            mode = overrideMode,
            nowMillis = System.currentTimeMillis(),
            allowLegacyDebugOverride = false,
        )

    suspend fun refreshAfterLowFee(): ToccataFeePolicyDecision = resolve()
}
