/*
 * An immutable KNS screen state whose defaults mean idle, writes off and nothing pending.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsV2UiState(
    val phase: WalletKnsV2Phase = WalletKnsV2Phase.Idle,
    val canStartWrites: Boolean = false,
    val recoveries: List<WalletKnsRecoverySummary> = emptyList(),
    val consentPresentation: WalletKnsConsentPresentation? = null,
    val consentAcknowledged: Boolean = false,
    val completedOperation: WalletKnsOperation? = null,
    val completedRecovery: Boolean = false,
    val failure: WalletKnsV2ProductFailure? = null,
) {
    /**
     * True only with writes enabled, no recovery waiting, and phase Ready, Succeeded or Failed.
     * The defaults give false, since phase is Idle.
     */
    val canBeginWrite: Boolean
        get() = canStartWrites &&
            recoveries.isEmpty() &&
            phase in setOf(
                WalletKnsV2Phase.Ready,
                WalletKnsV2Phase.Succeeded,
                WalletKnsV2Phase.Failed,
            )
}
