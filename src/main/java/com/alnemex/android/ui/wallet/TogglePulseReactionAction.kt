/*
 * Toggles a reaction on the open pulse post from a single-argument UI callback. The post id and
 * wallet are fixed at tap time. A coroutine then signs the canonical reaction message with the
 * wallet and sends it with a payload carrying the same values. The returned post detail replaces
 * the shown one, and any failure becomes a localized reactionStatus.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.pulse.PulseFeedClient
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.pulse.PulseReactionPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal data class TogglePulseReactionAction(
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

/**
 * Toggles the wallet's reaction on the open pulse post: the reaction is signed by the wallet and
 * the returned post detail, with its new reactions, replaces the shown one.
 */
private fun togglePulseReactionFromUi(
    pulseUiState: AlneMexPulseUiState,
    walletState: MutableState<WalletSummary>,
    repository: WalletRepository,
    pulseFeedClient: PulseFeedClient,
    scope: CoroutineScope,
    workUiState: AlneMexWorkUiState,
    reaction: String,
) {
    // The loaded detail's id wins over the selected id; with neither, the tap does nothing.
    val postId = pulseUiState.postDetail?.post?.id ?: pulseUiState.selectedPostId ?: return
    val wallet = walletState.value
    // Blank reactions and taps while work is busy are dropped without setting any status.
    if (reaction.isBlank() || workUiState.isBusy) return
    scope.launch {
        // Clears an earlier error before the new attempt.
        pulseUiState.reactionStatus = null
        runCatching {
            // Timestamp, client id and network are created once so the payload carries exactly the
            // values that were signed.
            val createdAt = PulseFeedClient.nowTimestamp()
            val clientGeneratedId = PulseFeedClient.newClientGeneratedId()
            val network = wallet.network.wireName
            // A null signature is turned into an exception so it ends in the failure branch with
            // the localized fallback text.
            val signature = repository.signRawUtf8(
                PulseFeedClient.canonicalReactionSignableMessage(
                    actorAddress = wallet.address,
                    emoji = reaction,
                    createdAt = createdAt,
                    clientGeneratedId = clientGeneratedId,
                    network = network,
                )
            ) ?: error("No active wallet can sign the reaction.")
            pulseFeedClient.toggleReaction(
                postId,
                PulseReactionPayload(wallet.address, reaction, createdAt, clientGeneratedId, network, signature),
            )
        }.onSuccess { pulseUiState.postDetail = it }
            .onFailure { pulseUiState.reactionStatus = it.localizedUiError("Reaktion fehlgeschlagen.") }
    }
}
