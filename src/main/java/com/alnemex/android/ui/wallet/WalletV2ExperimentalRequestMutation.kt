/*
 * Runs an experimental wallet mutation on the IO dispatcher through resolveMutation, then writes
 * the outcome into Compose state the caller owns. On success it clears both acknowledgement flags
 * and the status message. On failure it sets a German status text, with a specific message only
 * for an unauthorized-wallet activation failure.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2ExperimentalActivationException
import com.alnemex.android.wallet.WalletV2ExperimentalActivationFailure
import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationBinding
import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationPermit
import com.alnemex.android.wallet.WalletV2ExperimentalCapability
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun requestWalletV2ExperimentalMutation(
    mutation: WalletV2ExperimentalMutation,
    repository: WalletRepository,
    binding: WalletV2ExperimentalAuthorizationBinding,
    permit: WalletV2ExperimentalAuthorizationPermit,
    pendingAdditions: Set<WalletV2ExperimentalCapability>,
    isBusy: MutableState<Boolean>,
    riskAcknowledged: MutableState<Boolean>,
    additionsAcknowledged: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            resolveMutation(
                mutation = mutation,
                repository = repository,
                binding = binding,
                permit = permit,
                pendingAdditions = pendingAdditions,
            )
        }
    }
    // The busy flag is reset before either branch, so it drops even when a cancellation is
    // rethrown below. It is only ever set to false here.
    isBusy.value = false
    result.onSuccess {
        riskAcknowledged.value = false
        additionsAcknowledged.value = false
        statusMessage.value = null
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // Any other error, including other activation failure kinds, gets the generic failure
        // text.
        statusMessage.value = alnemexText(
            if ((error as? WalletV2ExperimentalActivationException)?.failure ==
                WalletV2ExperimentalActivationFailure.UnauthorizedWallet
            ) {
                "Nur autorisierte Wallets k\u00f6nnen diese experimentellen Funktionen aktivieren."
            } else {
                "Aktivierung fehlgeschlagen."
            }
        )
    }
}
