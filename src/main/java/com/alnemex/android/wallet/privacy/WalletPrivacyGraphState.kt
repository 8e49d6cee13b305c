/*
 * Holds the observations and evidence carried between evaluations. Empty is the engine's default
 * prior state.
 */
package com.alnemex.android.wallet.privacy

data class WalletPrivacyGraphState(
    val observations: List<WalletPrivacyObservationRecord>,
    val evidence: List<WalletPrivacyEvidence>,
) {
    companion object {
        val Empty = WalletPrivacyGraphState(emptyList(), emptyList())
    }
}
