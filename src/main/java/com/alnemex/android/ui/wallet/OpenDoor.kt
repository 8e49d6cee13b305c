/*
 * Runs one door-open attempt against state the caller owns. isSending is raised while it runs, and
 * status moves from a progress line to the result. The capability lookup and the signed request
 * run on the IO dispatcher inside runCatching. Any exception there, including the
 * missing-controller error, therefore ends as status text instead of leaving the function.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.alnemex.android.door.DoorControlCapabilities
import com.alnemex.android.door.DoorControlCapabilityClient
import com.alnemex.android.door.DoorControlDevice
import com.alnemex.android.door.sendDoorOpenRequest
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a signed open request for the device. Capabilities come from the tap, else from the
 * caller's state, else from the controller. The outcome is written to status; an opened door
 * clears the selection and closes the caller's surface.
 */
internal suspend fun openDoor(
    device: DoorControlDevice,
    currentCapabilities: DoorControlCapabilities? = null,
    status: MutableState<String?>,
    capabilityClient: DoorControlCapabilityClient,
    currentWallet: WalletSummary?,
    capabilities: MutableState<DoorControlCapabilities?>,
    walletRepository: WalletRepository,
    hapticFeedback: HapticFeedback? = null,
    onDismiss: () -> Unit = {},
    isSending: MutableState<Boolean>,
    selectedDevice: MutableState<DoorControlDevice?>? = null,
) {
    // Without a wallet it returns before touching isSending or status.
    val wallet = currentWallet ?: return
    isSending.value = true
    status.value = alnemexText("%s wird geoeffnet...", device.title)
    runCatching {
        withContext(Dispatchers.IO) {
            // A fetched capability set is written back to capabilities, so the next open skips the
            // controller lookup.
            val resolved = currentCapabilities ?: capabilities.value
                ?: capabilityClient.fetch(wallet.address)?.also { capabilities.value = it }
                ?: error(alnemexText("Controller nicht erreichbar."))
            sendDoorOpenRequest(wallet, device, resolved, walletRepository)
        }
    }.onSuccess { result ->
        if (result.ok) {
            // A blank controller message falls back to the local success text.
            status.value = result.message.ifBlank { alnemexText("%s ist offen.", device.title) }
            hapticFeedback?.performHapticFeedback(HapticFeedbackType.LongPress)
            selectedDevice?.value = null
            onDismiss()
        } else {
            status.value = result.message.ifBlank { alnemexText("Oeffnen fehlgeschlagen.") }
        }
    }.onFailure { error ->
        status.value = error.message ?: alnemexText("Oeffnen fehlgeschlagen.")
    }
    // Reached on success and on failure alike, because runCatching has already absorbed the
    // exception.
    isSending.value = false
}
