/*
 * Draws one DoorDeviceTile for each device in the current capabilities. The tile whose id matches
 * the selected device is shown as active, and clicking a tile makes it the selection and sets a
 * status text naming it.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alnemex.android.door.DoorControlCapabilities
import com.alnemex.android.door.DoorControlDevice
import com.alnemex.android.i18n.alnemexText

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.DeviceTiles(
    capabilities: MutableState<DoorControlCapabilities>,
    isBusy: Boolean,
    selectedDevice: MutableState<DoorControlDevice?>,
    status: MutableState<String>,
    isSending: MutableState<Boolean>,
) {
    // Tiles are compared by id, so a device from a reloaded capability list stays active if its id
    // matches; every tile is disabled while busy or sending.
    capabilities.value.devices.forEach { device ->
        DoorDeviceTile(
            device = device,
            active = selectedDevice.value?.id == device.id,
            enabled = !isBusy && !isSending.value,
            onClick = {
                selectedDevice.value = device
                status.value = alnemexText("%s bereit", device.title)
            },
        )
    }
}
