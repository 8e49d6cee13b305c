/*
 * Maps a V-gate mode to a mainnet fee-policy decision that expires ten minutes after the given
 * time. Auto and ForceOn both give Toccata fees of 100 per unit with byte factor 2. ForceOff gives
 * Legacy only when the debug override is allowed.
 */
package com.alnemex.android.wallet

object ToccataFeePolicyResolver {
    private const val policyEndpointId = "kaspa-toccata"
    /**
     * 10 × 60 × 1,000 = 600,000 ms, so with nowMillis 1,000 the decision expires at 601,000.
     */
    private const val decisionLifetimeMillis = 10 * 60 * 1_000L

    /**
     * allowLegacyDebugOverride defaults to true, so callers that omit it let ForceOff reach
     * Legacy.
     */
    fun resolve(
        mode: ToccataVGateMode,
        nowMillis: Long,
        allowLegacyDebugOverride: Boolean = true,
    ): ToccataFeePolicyDecision =
        when (mode) {
            ToccataVGateMode.Auto ->
                decision(
                    mode = ToccataFeePolicyMode.Toccata,
                    source = "auto_toccata_required",
                    minStandardFeeSompiPerUnit = 100uL,
                    byteFactor = 2uL,
                    nowMillis = nowMillis,
                )
            ToccataVGateMode.ForceOn ->
                decision(
                    mode = ToccataFeePolicyMode.Toccata,
                    source = "debug_force_on",
                    minStandardFeeSompiPerUnit = 100uL,
                    byteFactor = 2uL,
                    nowMillis = nowMillis,
                )
            ToccataVGateMode.ForceOff ->
                if (allowLegacyDebugOverride) {
                    // The 1 and 1 fee values are recorded, but nativePolicy ignores them in Legacy
                    // mode.
                    decision(
                        mode = ToccataFeePolicyMode.Legacy,
                        source = "debug_force_off",
                        minStandardFeeSompiPerUnit = 1uL,
                        byteFactor = 1uL,
                        nowMillis = nowMillis,
                    )
                } else {
                    // With the override disallowed, ForceOff falls back to Toccata fees and
                    // reports the same source as Auto. The decision then keeps no trace of the
                    // ForceOff request.
                    toccataDecision(
                        source = "auto_toccata_required",
                        nowMillis = nowMillis,
                    )
                }
        }

    private fun toccataDecision(
        source: String,
        nowMillis: Long,
    ): ToccataFeePolicyDecision =
        decision(
            mode = ToccataFeePolicyMode.Toccata,
            source = source,
            minStandardFeeSompiPerUnit = 100uL,
            byteFactor = 2uL,
            nowMillis = nowMillis,
        )

    /**
     * Every decision gets the same endpoint id and the mainnet network. Only mode, source, fee
     * values and expiry vary.
     */
    private fun decision(
        mode: ToccataFeePolicyMode,
        source: String,
        minStandardFeeSompiPerUnit: ULong,
        byteFactor: ULong,
        nowMillis: Long,
    ): ToccataFeePolicyDecision =
        ToccataFeePolicyDecision(
            endpointId = policyEndpointId,
            network = "mainnet",
            mode = mode,
            source = source,
            minStandardFeeSompiPerUnit = minStandardFeeSompiPerUnit,
            byteFactor = byteFactor,
            expiresAtMillis = nowMillis + decisionLifetimeMillis,
        )
}
