/*
 * Names three review stages, each with a lowercase wire string; fromWire trims and lowercases
 * input, returning null for null or unknown values.
 */
package com.alnemex.android.wallet

enum class GuardedMainnetFundingReviewStage(val wireValue: String) {
    Review("review"),
    Confirmation("confirmation"),
    Complete("complete"),
    ;

    companion object {
        fun fromWire(rawValue: String?): GuardedMainnetFundingReviewStage? =
            entries.firstOrNull { it.wireValue == rawValue?.trim()?.lowercase() }
    }
}
