/*
 * Holds what a controller reports for a wallet; hasControllableDevices needs authorization, a
 * non-blank endpoint and at least one device.
 */
package com.alnemex.android.door

data class DoorControlCapabilities(
    val controllerId: String,
    val endpointUrl: String,
    val devices: List<DoorControlDevice>,
    val isAuthorized: Boolean,
    val source: String
) {
    val hasControllableDevices: Boolean
        get() = isAuthorized && endpointUrl.isNotBlank() && devices.isNotEmpty()
}
