/*
 * Shows a confirmation panel for opening one door device, with a button that starts the open and
 * one that dismisses the panel. The caller owns the shared state and passes it in as MutableState
 * holders. The panel reads isSending to disable its buttons and change the button label. The
 * dismiss button clears selectedDevice and status. The open button hands the device, wallet,
 * capability state and clients to openDoor inside a coroutine started in the supplied scope.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.door.DoorControlCapabilities
import com.alnemex.android.door.DoorControlCapabilityClient
import com.alnemex.android.door.DoorControlDevice
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Most state comes in as MutableState holders, so writes from click handlers reach the caller's
 * state and reads during composition track it. isBusy is a plain Boolean, so a change to it only
 * takes effect when a new instance is built.
 */
internal class HomeDoorControlPanelContent(
    private val device: DoorControlDevice,
    private val isBusy: Boolean,
    private val scope: CoroutineScope,
    private val status: MutableState<String?>,
    private val currentWallet: WalletSummary?,
    private val capabilities: MutableState<DoorControlCapabilities?>,
    private val selectedDevice: MutableState<DoorControlDevice?>,
    private val walletRepository: WalletRepository,
    private val isSending: MutableState<Boolean>,
    private val capabilityClient: DoorControlCapabilityClient,
) {
    /**
     * As an operator, invoke lets a built instance be called like a composable function, for
     * example content().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The %s placeholder is filled with device.title.
            Text(
                text = alnemexText("%s wirklich oeffnen?", device.title),
                style = MaterialTheme.typography.titleSmall,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = alnemexText(
                    "Die App signiert eine kurze door_open_v1-Anfrage. Der Controller prueft Wallet, Ziel, TTL, Nonce und Cooldown.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.68f),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Enabled only when isBusy is false and isSending.value is false. Reading
                // isSending.value here makes the button recompose whenever it changes.
                Button(
                    enabled = !isBusy && !isSending.value,
                    onClick = {
                        scope.launch {
                            // Runs in a coroutine launched in the supplied scope, so the work is
                            // tied to that scope's lifetime rather than to this click.
                            openDoor(
                                device = device,
                                status = status,
                                currentWallet = currentWallet,
                                capabilities = capabilities,
                                selectedDevice = selectedDevice,
                                isSending = isSending,
                                walletRepository = walletRepository,
                                capabilityClient = capabilityClient,
                            )
                        }
                    },
                ) {
                    // The spinner and the "Sende..." label appear together while isSending is
                    // true; otherwise only device.actionLabel is shown.
                    if (isSending.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(end = 8.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                    }
                    Text(if (isSending.value) alnemexText("Sende...") else device.actionLabel)
                }
                // The dismiss button stays usable while isBusy is true but is disabled while
                // sending. Clicking it sets selectedDevice and status to null.
                TextButton(
                    enabled = !isSending.value,
                    onClick = {
                        selectedDevice.value = null
                        status.value = null
                    },
                ) {
                    AlneMexDismissButtonLabel()
                }
            }
        }
    }
}
