/*
 * Guards, then runs one experimental mutation as a chain of callbacks. A busy flag and an
 * authorization check can stop it early. A coroutine then loads the authorization binding, and the
 * authorization request is asked for a permit. Only the permit callback starts the mutation
 * itself. The status text and the busy flag are the shared states the settings screen reads.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs an experimental activation or addition acceptance: the wallet must be authorized for it,
 * the current binding is read, the device authorization request hands out a permit, and the
 * mutation then runs with it. A denial or a missing binding ends with a status text.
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
    // A tap while a request is running is dropped, and the status text is left as it is.
    if (isBusy.value) return
    if (!activationAuthorized || authorizationRequest == null) {
        statusMessage.value = alnemexText("Nur autorisierte Wallets k\u00f6nnen diese experimentellen Funktionen aktivieren.")
        return
    }
    // This is set before the coroutine starts, so a second tap in the meantime returns at the
    // guard above. The status is cleared so an old message doesn't stay on screen.
    isBusy.value = true
    statusMessage.value = null
    scope.launch {
        // Any failure while loading counts the same as a missing binding.
        val binding = runCatching { loadWalletV2ExperimentalAuthorizationBinding(repository) }.getOrNull()
        if (binding == null) {
            finishMutation(alnemexText("Aktivierung fehlgeschlagen."), isBusy, statusMessage)
            return@launch
        }
        // Both outcomes end in a callback: a denial hands its text to finishMutation, and a permit
        // leads to the mutation.
        authorizationRequest.authorize(
            binding,
            alnemexText("Experimentelle Funktionen"),
            alnemexText("Best\u00e4tige die Aktivierung."),
            { denial -> finishMutation(denial, isBusy, statusMessage) },
            { permit ->
                scope.launch {
                    // Runs in a fresh coroutine on the same scope, using the binding loaded above
                    // and the permit just granted. The pending additions come from the
                    // presentation passed in at the call.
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
