/*
 * Carries one fee-policy decision: endpoint, network, mode, source, fee values and expiry time.
 * nativePolicy builds the core fee policy from the stored values only in Toccata mode.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeKaspaFeePolicy

/**
 * Fee values are set only by ToccataFeePolicyResolver, through the internal constructor.
 */
data class ToccataFeePolicyDecision internal constructor(
    val endpointId: String,
    val network: String,
    val mode: ToccataFeePolicyMode,
    val source: String,
    val minStandardFeeSompiPerUnit: ULong,
    val byteFactor: ULong,
    val expiresAtMillis: Long,
) {
    val nativePolicy: NativeKaspaFeePolicy
        get() = if (mode == ToccataFeePolicyMode.Toccata) {
            NativeKaspaFeePolicy(
                minStandardFeeSompiPerUnit = minStandardFeeSompiPerUnit,
                byteFactor = byteFactor,
            )
        } else {
            // Legacy mode ignores the stored fee values and returns the core legacy policy
            // instead.
            NativeKaspaFeePolicy.legacy
        }
}
