package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.pulse.PulseFeedClient
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the pulse, wallet and work state plus both clients, so the caller supplies only the
 * reaction string. The toggle runs in togglePulseReactionFromUi using the captured scope.
 */
private data class TogglePulseReactionAction(
    private val pulseUiState: AlneMexPulseUiState,
    private val walletState: MutableState<WalletSummary>,
    private val repository: WalletRepository,
    private val pulseFeedClient: PulseFeedClient,
    private val scope: CoroutineScope,
    private val workUiState: AlneMexWorkUiState
) : (String) -> Unit {
    override fun invoke(reaction: String) {
        togglePulseReactionFromUi(
            pulseUiState = pulseUiState,
            walletState = walletState,
            repository = repository,
            pulseFeedClient = pulseFeedClient,
            scope = scope,
            workUiState = workUiState,
            reaction = reaction
        )
    }
}
