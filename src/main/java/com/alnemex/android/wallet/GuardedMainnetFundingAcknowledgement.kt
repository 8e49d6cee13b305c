/*
 * Three acknowledgement kinds, each pairing a wire string with a separate text key.
 */
package com.alnemex.android.wallet

enum class GuardedMainnetFundingAcknowledgement(val wireValue: String, val textKey: String) {
    Destination("destination", "wallet_guarded_funding_ack_destination"),
    Timing("timing", "wallet_guarded_funding_ack_timing"),
    Privacy("privacy", "wallet_guarded_funding_ack_privacy"),
}
