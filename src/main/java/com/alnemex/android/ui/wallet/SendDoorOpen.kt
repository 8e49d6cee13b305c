/*
 * Runs one door-open attempt from the UI. It marks sending, refreshes capabilities on the IO
 * dispatcher, and stops early if a fresh list has no controllable devices. Otherwise it sends the
 * request and writes the outcome into status. The state holders are shared with the tiles, which
 * read isSending to disable themselves.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.door.DoorControlCapabilities
import com.alnemex.android.door.DoorControlCapabilityClient
import com.alnemex.android.door.DoorControlDevice
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendDoorOpen(
    device: DoorControlDevice,
    isSending: MutableState<Boolean>,
    status: MutableState<String>,
    client: DoorControlCapabilityClient,
    currentWallet: WalletSummary,
    capabilities: MutableState<DoorControlCapabilities>,
    selectedDevice: MutableState<DoorControlDevice?>,
    walletRepository: WalletRepository,
) {
    isSending.value = true
    status.value = alnemexText("%s wird gesendet...", device.title)
    try {
        val liveCapabilities = withContext(Dispatchers.IO) {
            fetchLiveCapabilities(client, currentWallet)
        }
        // If the live fetch returns null, the capabilities already held are used, so the send
        // still goes ahead with the older data.
        val effectiveCapabilities = liveCapabilities ?: capabilities.value
        capabilities.value = effectiveCapabilities
        // A fresh capability list without controllable devices means this wallet is not released.
        if (liveCapabilities != null && !effectiveCapabilities.hasControllableDevices) {
            selectedDevice.value = null
            status.value = alnemexText("Controller hat dieses Wallet nicht freigegeben.")
            return
        }
        val result = withContext(Dispatchers.IO) {
            sendDoorOpenResult(
                currentWallet = currentWallet,
                device = device,
                effectiveCapabilities = effectiveCapabilities,
                walletRepository = walletRepository,
            )
        }
        // Success text comes first, then the controller's own message if it is not blank, then a
        // generic not-confirmed text.
        status.value = when {
            result.ok -> alnemexText("%s geoeffnet", device.title)
            result.message.isNotBlank() -> result.message
            else -> alnemexText("Controller hat nicht bestaetigt.")
        }
        // The selection is cleared after any answer, but it is kept if an exception is thrown.
        selectedDevice.value = null
    } catch (error: Throwable) {
        status.value = localizedUiError(error, "Tuersteuerung fehlgeschlagen.")
    } finally {
        // This is in finally so tiles enable again after the early return or an exception.
        isSending.value = false
    }
}
