/*
 * Provides a built-in description of one door controller. capabilitiesFor trims and lowercases the
 * wallet address and checks it against a fixed allow set. It returns the controller id and
 * endpoint in every case, but the device list only when the check passes. Unauthorized wallets
 * therefore see an empty device list and isAuthorized false.
 */
package com.alnemex.android.door

import com.alnemex.android.i18n.alnemexText

object DoorControlKnownControllerSnapshot {
    const val controllerId = "front-door-pi5-bridge"
    private val allowedSenderAddresses = setOf(
        "",
        "",
    )

    fun capabilitiesFor(walletAddress: String?): DoorControlCapabilities {
        val normalizedAddress = walletAddress.normalizedAddress()
        val allowed = isAuthorized(normalizedAddress)
        return DoorControlCapabilities(
            controllerId = controllerId,
            endpointUrl = "https://door-api.example/api/door-control/v1/open".trim(),
            devices = if (allowed) exposedDevices else emptyList(),
            isAuthorized = allowed,
            source = "controller-snapshot",
        )
    }

    /**
     * This is a getter, so each read builds a new list and resolves its texts through alnemexText
     * at that moment.
     */
    val exposedDevices: List<DoorControlDevice>
        get() = listOf(
            DoorControlDevice(
                id = "",
                title = alnemexText("Haustuere"),
                subtitle = alnemexText("Eingang"),
                kind = alnemexText("Tuer"),
            ),
            DoorControlDevice(
                id = "",
                title = alnemexText("Garagentuere"),
                subtitle = alnemexText("Seiteneingang"),
                kind = alnemexText("Tuer"),
            ),
            DoorControlDevice(
                id = "",
                title = alnemexText("Garagentor"),
                subtitle = alnemexText(""),
                kind = alnemexText(""),
            ),
        )

    /**
     * The match ignores letter case and surrounding whitespace, so mixed-case input matches its
     * lowercased entry.
     */
    fun isAuthorized(walletAddress: String?): Boolean {
        val normalizedAddress = walletAddress.normalizedAddress()
        return normalizedAddress in allowedSenderAddresses
    }

    private fun String?.normalizedAddress(): String =
        this?.trim()?.lowercase().orEmpty()
}
