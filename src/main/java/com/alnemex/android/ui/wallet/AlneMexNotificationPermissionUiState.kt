/*
 * Holds push-notification availability as process-wide Compose state, so any composable reading
 * availability or the derived flags recomposes when update or refreshRuntimeSnapshot writes a new
 * value; openSettings is a nullable slot callers assign and must null-check.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.mutableStateOf

import com.alnemex.android.push.AlneMexPushAvailability
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime

object AlneMexNotificationPermissionUiState {
    private val availabilityState = mutableStateOf<AlneMexPushAvailability>(AlneMexPushAvailability.Unknown)

    var openSettings: (() -> Unit)? = null

    val availability: AlneMexPushAvailability
        get() = availabilityState.value

    val noPushFallbackActive: Boolean
        get() = availability.noPushFallbackActive

    /**
     * Fast outbound is allowed exactly when the no-push fallback is off.
     */
    val newFastOutboundAllowed: Boolean
        get() = !noPushFallbackActive

    fun update(value: AlneMexPushAvailability) {
        availabilityState.value = value
    }

    fun refreshRuntimeSnapshot() {
        update(AlneMexPushAvailabilityRuntime.current)
    }
}
