/*
 * Renders the door quick-access panel as a composable lambda: a title, then either a loading row
 * or one QuickAccessDoorRow per device, and finally an optional status line. The loading, opening,
 * status and capability values live in MutableState holders owned by the caller, so reading them
 * here recomposes the panel when they change. A row click checks for a wallet and loaded
 * capabilities, then launches openDoor in the supplied scope with the state holders it may update.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alnemex.android.door.DoorControlCapabilities
import com.alnemex.android.door.DoorControlCapabilityClient
import com.alnemex.android.door.DoorControlDevice
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ChatKeyAccessOverlayLambda(
    private val doorDevices: List<DoorControlDevice>,
    private val isLoadingDoors: MutableState<Boolean>,
    private val isBusy: Boolean,
    private val wallet: WalletSummary?,
    private val capabilities: MutableState<DoorControlCapabilities?>,
    private val scope: CoroutineScope,
    private val doorStatus: MutableState<String?>,
    private val walletRepository: WalletRepository,
    private val hapticFeedback: HapticFeedback,
    private val onDismiss: () -> Unit,
    private val isOpeningDoor: MutableState<Boolean>,
    private val capabilityClient: DoorControlCapabilityClient,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = alnemexText("Tueren"),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // While loading, no device rows are shown at all, even if doorDevices already
                // holds entries.
                if (isLoadingDoors.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = AlneMexMintGlow, strokeWidth = 2.dp)
                        Text(
                            text = alnemexText("Freigaben werden geladen."),
                            color = Color.White.copy(alpha = 0.66f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else doorDevices.forEach { device ->
                    QuickAccessDoorRow(
                        device = device,
                        enabled = !isBusy && !isOpeningDoor.value,
                        onClick = remember(wallet, capabilities, scope, doorStatus, device, walletRepository, hapticFeedback, onDismiss) {
                            // The handler is remembered and recreated only when one of the listed
                            // keys changes, so a row keeps the same onClick instance across
                            // recompositions.
                            onClick@{
                                // A click while wallet is null returns at once without launching
                                // anything.
                                val currentWallet = wallet ?: return@onClick
                                // capabilities.value is read when the click happens, not when the
                                // row was composed; while it is still null the click is ignored.
                                val currentCapabilities = capabilities.value ?: return@onClick
                                scope.launch {
                                    // openDoor gets both the capability snapshot and its state
                                    // holder, plus doorStatus and isOpeningDoor, the same states
                                    // this panel reads for the status text and each row's enabled
                                    // flag.
                                    openDoor(
                                        device,
                                        currentCapabilities,
                                        doorStatus,
                                        capabilityClient,
                                        currentWallet,
                                        capabilities,
                                        walletRepository,
                                        hapticFeedback,
                                        onDismiss,
                                        isOpeningDoor,
                                    )
                                }
                            }
                        },
                    )
                }
                // The status line appears only when doorStatus holds text; text containing "fehl"
                // in any letter case is drawn in the theme's error color, any other message in the
                // mint accent.
                doorStatus.value?.let {
                    Text(
                        text = it,
                        color = if (it.contains("fehl", ignoreCase = true)) MaterialTheme.colorScheme.error else AlneMexMintGlow,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
    }
}
