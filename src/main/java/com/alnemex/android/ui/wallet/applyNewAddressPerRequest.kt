/*
 * Switches the new-address-per-request setting: preview mode only stores local settings, while a
 * real change runs the repository call on the IO dispatcher and reports progress and errors
 * through the callbacks.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletPrivateReceiveSettings
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun applyNewAddressPerRequest(
    previewMode: Boolean,
    enabled: Boolean,
    setSettings: (WalletPrivateReceiveSettings) -> Unit,
    setIsWorking: (Boolean) -> Unit,
    setShowsError: (Boolean) -> Unit,
    repository: WalletRepository,
) {
    if (previewMode) {
        setSettings(WalletPrivateReceiveSettings(enabled, true))
        return
    }
    setIsWorking(true)
    setShowsError(false)
    runCatching {
        withContext(Dispatchers.IO) {
            newAddressPerRequestSettings(repository, enabled)
        }
    }.onSuccess { settings -> if (settings != null) setSettings(settings) else setShowsError(true) }.onFailure {
        setShowsError(true)
    }
    setIsWorking(false)
}
