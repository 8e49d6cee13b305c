package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.security.AlneMexSensitiveActionAuthorizer
import com.alnemex.android.settings.AlneMexDeviceProtectionSettingsStore
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationBinding
import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationPermit

/**
 * A data class that acts as a five-argument function. Instances built from the same store,
 * authorizer, context and repository compare equal.
 */
private data class WalletV2ExperimentalAuthorizationRequester(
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
        // All argument handling happens in requestWalletV2ExperimentalAuthorization, including
        // amountSats, which stays a String here.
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
