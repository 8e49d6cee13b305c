/*
 * Turns an optional raw debug value into the funding review stage a preview should start on. The
 * trimmed, lowercased value is matched against wire names, and an unmatched value yields no mode.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.GuardedMainnetFundingReviewStage

data class WalletV2GuardedMainnetFundingDebugPreviewMode(
    val initialStage: GuardedMainnetFundingReviewStage,
) {
    companion object {
        fun resolve(rawValue: String?): WalletV2GuardedMainnetFundingDebugPreviewMode? {
            val normalized = rawValue?.trim().orEmpty()
            // Null or blank input defaults to Review.
            if (normalized.isEmpty()) {
                return WalletV2GuardedMainnetFundingDebugPreviewMode(
                    initialStage = GuardedMainnetFundingReviewStage.Review,
                )
            }

            val stage = GuardedMainnetFundingReviewStage.fromWire(normalized.lowercase()) ?: return null
            return WalletV2GuardedMainnetFundingDebugPreviewMode(initialStage = stage)
        }
    }
}
