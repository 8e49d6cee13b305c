/*
 * Holds observable flags and messages for chat sync, pending receipt sync and outbox broadcast
 * work; each property uses mutableStateOf, so assigning it updates Compose readers.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class AlneMexWorkUiState {
    var isBusy by mutableStateOf(false)
    var isChatSyncLoading by mutableStateOf(false)
    var isPendingReceiptSyncLoading by mutableStateOf(false)
    var isOutboxBroadcasting by mutableStateOf(false)
    var shouldDrainOutboxAfterBroadcast by mutableStateOf(false)
    var isOutboxRetryScheduled by mutableStateOf(false)
    /**
     * All nullable fields start as null and all flags as false.
     */
    var error by mutableStateOf<String?>(null)
    var chatSyncStatus by mutableStateOf<String?>(null)
    var outboxBroadcastStatus by mutableStateOf<String?>(null)
    var chatIssueOverlay by mutableStateOf<ChatIssueOverlayState?>(null)
}
