/*
 * Issues an experimental wallet v2 authorization permit behind the device credential. The
 * requester captures the settings store, authorizer, context and repository, and each call
 * forwards them with the binding, recipient, amount and two callbacks. The policy is asked first;
 * unless it denies, native authentication runs, and its result decides between issuing the permit
 * and returning a denial text. walletV2ExperimentalAuthorizationRequest builds a requester with a
 * fresh settings store and wraps it for the settings screen.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.security.AlneMexSensitiveActionAuthorizer
import com.alnemex.android.settings.AlneMexDeviceProtectionSettingsStore
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationBinding
import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationPermit
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.security.AlneMexNativeAuthenticationResult
import com.alnemex.android.security.AlneMexSensitiveActionResultPolicy

/**
 * Implements the five-parameter function type directly, so an instance can stand wherever that
 * callback is expected.
 */
internal data class WalletV2ExperimentalAuthorizationRequester(
    private val paymentDeviceProtectionStore: AlneMexDeviceProtectionSettingsStore,
    private val sensitiveActionAuthorizer: AlneMexSensitiveActionAuthorizer,
    private val context: Context,
    private val repository: WalletRepository
) : (
    WalletV2ExperimentalAuthorizationBinding,
    String,
    String,
    (String) -> Unit,
    (WalletV2ExperimentalAuthorizationPermit) -> Unit
) -> Unit {
    override fun invoke(
        binding: WalletV2ExperimentalAuthorizationBinding,
        recipient: String,
        amountSats: String,
        onUnlockSettingsReady: (String) -> Unit,
        onPermitReady: (WalletV2ExperimentalAuthorizationPermit) -> Unit
    ) {
        requestWalletV2ExperimentalAuthorization(
            paymentDeviceProtectionStore = paymentDeviceProtectionStore,
            sensitiveActionAuthorizer = sensitiveActionAuthorizer,
            context = context,
            repository = repository,
            binding = binding,
            recipient = recipient,
            amountSats = amountSats,
            onUnlockSettingsReady = onUnlockSettingsReady,
            onPermitReady = onPermitReady
        )
    }
}

/**
 * Asks for the device credential and, once given, issues the permit for the binding. Without a
 * screen lock, or when the user cancels or fails, the denial text is handed back instead.
 */
internal fun requestWalletV2ExperimentalAuthorization(
    paymentDeviceProtectionStore: AlneMexDeviceProtectionSettingsStore,
    sensitiveActionAuthorizer: AlneMexSensitiveActionAuthorizer,
    context: Context,
    repository: WalletRepository,
    binding: WalletV2ExperimentalAuthorizationBinding,
    recipient: String,
    amountSats: String,
    onUnlockSettingsReady: (String) -> Unit,
    onPermitReady: (WalletV2ExperimentalAuthorizationPermit) -> Unit,
) {
    // The activation always asks for the device credential: without a screen lock the policy denies it.
    val decision = WalletV2ExperimentalAuthorizationPolicy.resolve(
        WalletV2ExperimentalAuthorizationContext(
            generalProtectionEnabled = paymentDeviceProtectionStore.load().protectSeedReveal,
            authorizerAvailable = true,
            deviceSecure = paymentDeviceProtectionStore.isDeviceSecure(),
        ),
    )
    // Only a Deny stops here. Because authorizerAvailable is always passed as true, the context
    // varies only with the seed-reveal protection flag and device security.
    if (decision == WalletV2ExperimentalAuthorizationDecision.Deny) {
        onUnlockSettingsReady(alnemexText("Richte zuerst eine Displaysperre ein."))
        return
    }
    // The permit is issued only inside this callback, after authentication reports back, so none
    // exists before a result arrives.
    sensitiveActionAuthorizer.authenticate(recipient, amountSats) { result ->
        when {
            // Success is judged by the result policy rather than by matching a single result
            // value, and the permit is tied to the binding passed in.
            AlneMexSensitiveActionResultPolicy.permitsMutation(result) ->
                onPermitReady(repository.issueWalletV2ExperimentalAuthorizationPermit(binding))
            // Cancelled gets its own message; every other non-permitting result falls to the
            // generic failure text.
            result == AlneMexNativeAuthenticationResult.Cancelled -> onUnlockSettingsReady(alnemexText("Freigabe abgebrochen."))
            else -> onUnlockSettingsReady(alnemexText("Freigabe fehlgeschlagen."))
        }
    }
}

/** The device-credential authorization request that the experimental settings hand their button. */
internal fun walletV2ExperimentalAuthorizationRequest(
    context: Context,
    sensitiveActionAuthorizer: AlneMexSensitiveActionAuthorizer,
    repository: WalletRepository,
): AlneMexWalletV2ExperimentalAuthorizationRequest = alnemexWalletV2ExperimentalAuthorizationRequest(
    WalletV2ExperimentalAuthorizationRequester(
        AlneMexDeviceProtectionSettingsStore(context),
        sensitiveActionAuthorizer,
        context,
        repository,
    ),
)
