/*
 * Renders the wallet home card for opening physical doors. A coroutine effect loads the current
 * wallet's door capabilities through the controller client on the IO dispatcher and falls back to
 * a local snapshot when the fetch returns null. It then applies any pending open request from
 * DoorPendingOpenStore as a preselection. Tiles from DoorDeviceTile write the shared selection,
 * which opens a detail card; that card either takes a PIN or hosts a verification ceremony, and
 * both routes call sendDoorOpen with the state holders themselves rather than their current
 * values. Most state is keyed on the wallet address, so switching wallets resets it.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShieldMoon
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.alnemex.android.door.DoorControlCapabilityClient
import com.alnemex.android.door.DoorControlDevice
import com.alnemex.android.door.DoorControlKnownControllerSnapshot
import com.alnemex.android.door.DoorPendingOpenStore
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexCyan
import com.alnemex.android.ui.theme.AlneMexGlass
import com.alnemex.android.ui.theme.AlneMexGlassElevated
import com.alnemex.android.ui.theme.AlneMexGlassInset
import com.alnemex.android.ui.theme.AlneMexMintGlow
import com.alnemex.android.wallet.AlnemexWalletKind
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws nothing when there is no wallet; otherwise shows the header, the load status, the device
 * tiles and the card for the selected device. The opt-in is required by FlowRow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeDoorControlPanel(
    currentWallet: WalletSummary?,
    isBusy: Boolean
) {
    if (currentWallet == null) return
    val context = LocalContext.current
    // Built from the application context and rebuilt only if the composition's context changes; it
    // is only handed on to sendDoorOpen.
    val repository = remember(context) { WalletRepository(context.applicationContext) }
    // Unkeyed, so one client serves the panel for its whole lifetime, across wallet switches.
    val capabilityClient = remember { DoorControlCapabilityClient() }
    // Seeded with the local snapshot for this address, so the badge and the controller id have
    // values before the fetch returns. It is held as a state object because sendDoorOpen receives
    // it.
    val capabilitiesState = remember(currentWallet.address) { mutableStateOf(DoorControlKnownControllerSnapshot.capabilitiesFor(currentWallet.address)) }
    var capabilities by capabilitiesState
    // Starts true, so the first frame shows the spinner and keeps the tiles hidden until the
    // effect finishes.
    var isLoadingCapabilities by remember(currentWallet.address) { mutableStateOf(true) }
    var capabilityStatus by remember(currentWallet.address) { mutableStateOf(alnemexText("Controller wird geprueft...")) }
    val selectedDeviceState = remember(currentWallet.address) { mutableStateOf<DoorControlDevice?>(null) }
    var selectedDevice by selectedDeviceState
    // Not keyed to the address, so a send still in flight keeps tiles and buttons disabled even
    // after a wallet switch.
    val isSendingState = remember { mutableStateOf(false) }
    var isSending by isSendingState
    // Empty when there is nothing to say.
    val statusState = remember(currentWallet.address) { mutableStateOf("") }
    var status by statusState
    val scope = rememberCoroutineScope()

    // Reruns whenever the address changes; Compose cancels the previous run when the key changes,
    // so a stale fetch can't overwrite the new wallet's state.
    LaunchedEffect(currentWallet.address) {
        isLoadingCapabilities = true
        capabilityStatus = alnemexText("Controller wird geprueft...")
        // The fetch runs off the main thread; a null result means there was no live answer and
        // selects the fallback branch below.
        val loadedCapabilities = withContext(Dispatchers.IO) {
            capabilityClient.fetch(currentWallet.address)
        }
        if (loadedCapabilities != null) {
            capabilities = loadedCapabilities
            // With a live answer, the status depends only on whether any device is controllable:
            // true gives the "released" text, false the "no smart-home key" text.
            capabilityStatus = if (loadedCapabilities.hasControllableDevices) {
                alnemexText("Controller live \u00b7 Wallet freigegeben")
            } else {
                alnemexText("Controller live \u00b7 kein Smart-Home-Schluessel fuer dieses Wallet")
            }
        } else {
            // The local snapshot replaces whatever the state held, and the status then says
            // whether that snapshot has doors for this wallet.
            capabilities = DoorControlKnownControllerSnapshot.capabilitiesFor(currentWallet.address)
            capabilityStatus = if (capabilities.hasControllableDevices) {
                alnemexText("Controller nicht erreichbar \u00b7 lokaler Fallback aktiv")
            } else {
                alnemexText("Kein Smart-Home-Schluessel fuer dieses Wallet")
            }
        }
        // Cleared before the pending request is handled, so a preselected door appears together
        // with its tile.
        isLoadingCapabilities = false
        // Preselect the door of a pending open request, if any
        val pendingRequest = DoorPendingOpenStore.consume(context.applicationContext)
        if (pendingRequest != null) {
            val pendingDevice = capabilities.devices.firstOrNull { device ->
                device.id == pendingRequest.doorId
            }
            if (pendingDevice != null) {
                selectedDevice = pendingDevice
                // autoPrompt picks the wording: a request with it asks the user to confirm the
                // door; without it the door is only marked as prepared.
                status = if (pendingRequest.autoPrompt) {
                    alnemexText("%s bestaetigen", pendingDevice.title)
                } else {
                    alnemexText("%s ist vorbereitet", pendingDevice.title)
                }
            }
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = AlneMexGlass
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(alnemexText("Smart-Home-Schluessel"), fontWeight = FontWeight.SemiBold, color = Color.White, style = MaterialTheme.typography.titleMedium)
                    Text(alnemexText("Physische Tueren und Tore ueber den Door-Controller."), color = Color.White.copy(alpha = 0.68f), style = MaterialTheme.typography.bodySmall)
                }
                // Shows "Live" only when the source string equals "controller"; any other value
                // reads "Fallback".
                Text(
                    text = if (capabilities.source == "controller") alnemexText("Live") else alnemexText("Fallback"),
                    color = AlneMexCyan,
                    modifier = Modifier
                        .background(AlneMexGlassInset, RoundedCornerShape(999.dp))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    style = MaterialTheme.typography.labelMedium
                )
            }
            HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
            // Mint when the current capabilities have controllable devices, dimmed white
            // otherwise, whether they came from the controller or the snapshot.
            Text(
                text = capabilityStatus,
                color = if (capabilities.hasControllableDevices) AlneMexMintGlow else Color.White.copy(alpha = 0.62f),
                style = MaterialTheme.typography.bodySmall
            )
            if (isLoadingCapabilities) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    CircularProgressIndicator(color = AlneMexMintGlow, strokeWidth = 2.dp)
                    Text(alnemexText("Freigaben werden vom Controller geladen."), color = Color.White.copy(alpha = 0.68f), style = MaterialTheme.typography.bodySmall)
                }
            }
            // Tiles appear only after loading ends and only when there is something controllable.
            if (!isLoadingCapabilities && capabilities.hasControllableDevices) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each tap toggles: tapping the selected tile clears the selection, while
                    // tapping another tile switches to it. Either way the status line is cleared.
                    // Tiles ignore taps while the app is busy or a send is running.
                    capabilities.devices.forEach { device ->
                        DoorDeviceTile(
                            device = device,
                            active = selectedDevice?.id == device.id,
                            enabled = !isBusy && !isSending,
                            onClick = {
                                selectedDevice = if (selectedDevice?.id == device.id) null else device
                                status = ""
                            }
                        )
                    }
                }
            }
            // The card follows whatever holds the selection: a tile tap, the pending request
            // above, or sendDoorOpen through the state holder it receives.
            selectedDevice?.let { device ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = AlneMexGlassElevated
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(device.title, fontWeight = FontWeight.SemiBold, color = Color.White, style = MaterialTheme.typography.titleMedium)
                            // Pairs the device subtitle with the controller id from the current
                            // capabilities.
                            Text("${device.subtitle} \u00b7 ${capabilities.controllerId}", color = Color.White.copy(alpha = 0.68f), style = MaterialTheme.typography.bodySmall)
                        }
                        // The PIN route applies only to a hardware wallet on a device that
                        // requires a PIN; every other combination gets the verification ceremony
                        // panel.
                        val needsPin = currentWallet.kind == AlnemexWalletKind.HARDWARE && device.pinRequired
                        // Keyed on the device id, so switching doors starts with an empty PIN. It
                        // is declared outside the branch because the button below reads it.
                        var pin by remember(device.id) { mutableStateOf("") }
                        if (needsPin) {
                            var pinVisible by remember(device.id) { mutableStateOf(false) }
                            // Input is cut to its first 12 characters. Characters are not filtered
                            // here; the number keyboard type is only a hint to the input method.
                            OutlinedTextField(
                                value = pin,
                                onValueChange = { pin = it.take(12) },
                                label = { Text(alnemexText("PIN")) },
                                visualTransformation = if (pinVisible) VisualTransformation.None else PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                                trailingIcon = {
                                    IconButton(onClick = { pinVisible = !pinVisible }) {
                                        Icon(
                                            if (pinVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                            contentDescription = if (pinVisible) alnemexText("PIN ausblenden") else alnemexText("PIN anzeigen")
                                        )
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            )
                        } else {
                            // The current wallet is passed as both the active and the required
                            // account, with the device id as the request label. Approval launches
                            // sendDoorOpen in the panel's scope, and cancel or failure reasons are
                            // shown as the status line.
                            VerificationCeremonyPanel(
                                requestKind = VerificationCeremonyPurpose.DOOR_AUTHORIZATION,
                                activeAccount = currentWallet,
                                requiredAccount = currentWallet,
                                serviceDomain = "door-controller",
                                requestLabel = device.id,
                                enabled = !isBusy && !isSending,
                                title = alnemexText("Smart-Home-Schluessel"),
                                instruction = alnemexText("Bestaetige physische Freigabe mit deinem Hardware-Wallet."),
                                onApproved = {
                                    scope.launch {
                                        sendDoorOpen(device, isSendingState, statusState, capabilityClient, currentWallet, capabilitiesState, selectedDeviceState, repository)
                                    }
                                },
                                onCancelled = { reason ->
                                    status = reason
                                },
                                onFailure = { reason ->
                                    status = reason
                                }
                            )
                        }
                        // The button exists only on the PIN route and is enabled once the PIN has
                        // at least 4 characters: "123" leaves it disabled, "1234" enables it.
                        if (needsPin) {
                        Button(
                            onClick = {
                                scope.launch {
                                    // The state holders are passed instead of the delegated
                                    // values, since a local delegated var can't be passed by
                                    // reference. The selection is read again after the call
                                    // returns.
                                    sendDoorOpen(device, isSendingState, statusState, capabilityClient, currentWallet, capabilitiesState, selectedDeviceState, repository)
                                    // An answered request closes the card; its PIN is cleared with it.
                                    if (selectedDevice == null) pin = ""
                                }
                            },
                            enabled = !isBusy && !isSending && pin.length >= 4,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Icon(Icons.Default.ShieldMoon, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            // While a send runs, the label switches to the in-progress text.
                            Text(
                                when {
                                    isSending -> alnemexText("Wird freigegeben...")
                                    needsPin -> alnemexText("Tür mit PIN freigeben")
                                    else -> alnemexText("Tür unlocken")
                                }
                            )
                        }
                        }
                    }
                }
            }
            // An empty status shows nothing. Text containing "fehl" in any case, as in "Öffnen
            // fehlgeschlagen", is drawn in the 0xFFFFB4AB color; everything else is drawn in mint.
            status.takeIf { it.isNotEmpty() }?.let {
                Text(
                    text = it,
                    color = if (it.contains("fehl", ignoreCase = true)) Color(0xFFFFB4AB) else AlneMexMintGlow,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * One selectable door tile. Only active changes its look, to mint at 22 percent alpha; when
 * enabled is false the tile looks the same but ignores taps, because the flag only gates
 * clickable.
 */
@Composable
internal fun DoorDeviceTile(
    device: DoorControlDevice,
    active: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val containerColor = if (active) AlneMexMintGlow.copy(alpha = 0.22f) else AlneMexGlassInset
    Box(
        modifier = Modifier
            .background(containerColor, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(device.title, fontWeight = FontWeight.SemiBold, color = Color.White, style = MaterialTheme.typography.titleSmall)
            // Shows the device subtitle together with its kind, where the selected card shows the
            // controller id instead.
            Text("${device.subtitle} \u00b7 ${device.kind}", color = Color.White.copy(alpha = 0.68f), style = MaterialTheme.typography.bodySmall)
        }
    }
}
