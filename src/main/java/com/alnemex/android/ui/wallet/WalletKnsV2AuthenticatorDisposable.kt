package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

/**
 * Unbinds the device credential authenticator when the v2 destination leaves composition.
 */
internal class WalletKnsV2AuthenticatorDisposable(
    private val authenticator: WalletKnsDeviceCredentialAuthenticator
) : DisposableEffectResult {
    /**
     * Compose runs this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        authenticator.unbind()
    }
}
