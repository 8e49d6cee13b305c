/*
 * Asks the user to confirm with the device credential: it fires the settings store's intent
 * through a launcher bound by the host, then suspends until the host reports the outcome through
 * complete. bind must come before authenticate, and unbind clears the launcher and resolves any
 * open wait as false. Each missing piece returns false: no launcher, an insecure device, no
 * intent, or a wait that is already open.
 */
package com.alnemex.android.ui.wallet

import android.content.Intent
import com.alnemex.android.settings.AlneMexDeviceProtectionSettingsStore
import com.alnemex.android.wallet.kns.WalletKnsDeviceAuthenticator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WalletKnsDeviceCredentialAuthenticator(
    private val settingsStore: AlneMexDeviceProtectionSettingsStore,
    private val title: () -> String,
    private val description: () -> String,
) : WalletKnsDeviceAuthenticator {
    private var launcher: ((Intent) -> Unit)? = null
    private val resultGate = WalletKnsActivityResultGate()

    override fun isAvailable(): Boolean =
        settingsStore.isDeviceSecure() && launcher != null

    fun bind(launcher: (Intent) -> Unit) {
        this.launcher = launcher
    }

    fun complete(succeeded: Boolean) {
        resultGate.complete(succeeded)
    }

    fun unbind() {
        launcher = null
        resultGate.dispose()
    }

    override suspend fun authenticate(): Boolean = withContext(Dispatchers.Main.immediate) {
        val launch = launcher ?: return@withContext false
        if (!settingsStore.isDeviceSecure()) return@withContext false
        val intent = settingsStore.credentialIntent(
            title = title(),
            description = description(),
        ) ?: return@withContext false
        val pending = resultGate.begin() ?: return@withContext false
        try {
            try {
                launch(intent)
            } catch (e: RuntimeException) {
                resultGate.failLaunch(pending)
                return@withContext false
            }
            pending.deferred.await()
        } catch (cause: CancellationException) {
            resultGate.cancelCaller(pending)
            throw cause
        }
    }
}
