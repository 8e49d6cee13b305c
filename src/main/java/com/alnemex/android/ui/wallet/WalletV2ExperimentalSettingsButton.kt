/*
 * Draws the settings button that confirms either activation or acceptance of added capabilities in
 * the experimental wallet. A click clears any open confirmation and then hands the shared state
 * holders and the chosen mutation to requestMutation. The button is disabled while isBusy is true,
 * and finishMutation sets it back to false.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun WalletV2ExperimentalSettingsButton(
    presentation: WalletV2ExperimentalSettingsPresentation,
    scope: CoroutineScope,
    repository: WalletRepository,
    activationAuthorized: Boolean,
    authorizationRequest: AlneMexWalletV2ExperimentalAuthorizationRequest?,
    riskAcknowledged: MutableState<Boolean>,
    additionsAcknowledged: MutableState<Boolean>,
    isActivation: Boolean,
    isBusy: MutableState<Boolean>,
    confirmation: MutableState<WalletV2ExperimentalConfirmation?>,
    statusMessage: MutableState<String?>,
) {
    TextButton(
        onClick = {
            confirmation.value = null
            requestMutation(
                presentation = presentation,
                scope = scope,
                isBusy = isBusy,
                statusMessage = statusMessage,
                activationAuthorized = activationAuthorized,
                authorizationRequest = authorizationRequest,
                repository = repository,
                riskAcknowledged = riskAcknowledged,
                additionsAcknowledged = additionsAcknowledged,
                mutation = if (isActivation) WalletV2ExperimentalMutation.Activate else WalletV2ExperimentalMutation.AcceptAdditions,
            )
        },
        enabled = !isBusy.value,
    ) {
        // The label reads the same isActivation flag as the mutation choice, so the shown text
        // always matches the action that runs.
        Text(alnemexText(if (isActivation) "Aktivierung bestätigen" else "Weitere Funktionen akzeptieren"))
    }
}
