package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Asks the device credential for the current binding and, once a permit is given, runs the
 * mutation. A wallet without authorization, a missing binding or a denial only writes the status.
 */
internal fun requestMutation(
    presentation: WalletV2ExperimentalSettingsPresentation,
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    activationAuthorized: Boolean,
    authorizationRequest: AlneMexWalletV2ExperimentalAuthorizationRequest?,
    repository: WalletRepository,
    riskAcknowledged: MutableState<Boolean>,
    additionsAcknowledged: MutableState<Boolean>,
    mutation: WalletV2ExperimentalMutation,
) {
    if (!activationAuthorized || authorizationRequest == null) {
        statusMessage.value = alnemexText(WalletV2ExperimentalSettingsText.AuthorizedWalletsOnly)
        return
    }
    isBusy.value = true
    statusMessage.value = null
    scope.launch {
        val binding = loadWalletV2ExperimentalAuthorizationBinding(repository)
        if (binding == null) {
            isBusy.value = false
            statusMessage.value = alnemexText(WalletV2ExperimentalSettingsText.ActivationFailed)
            return@launch
        }
        authorizationRequest.authorize(
            binding,
            alnemexText(WalletV2ExperimentalSettingsText.Title),
            alnemexText(WalletV2ExperimentalSettingsText.ConfirmActivation),
            { denial ->
                isBusy.value = false
                statusMessage.value = denial
            },
            { permit ->
                scope.launch {
                    requestWalletV2ExperimentalMutation(
                        mutation = mutation,
                        repository = repository,
                        binding = binding,
                        permit = permit,
                        pendingAdditions = presentation.pendingAdditions,
                        isBusy = isBusy,
                        riskAcknowledged = riskAcknowledged,
                        additionsAcknowledged = additionsAcknowledged,
                        statusMessage = statusMessage,
                    )
                }
            },
        )
    }
}
