/*
 * Decides whether a peer gets a targeted catch-up: always if it is address-only, otherwise if any
 * stored Kasia preference flag is set.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ContactChatPreferencesStore

import java.util.Locale

internal suspend fun shouldRunTargetedCatchup(
    addressOnlyPeerAddresses: Set<String>,
    peerAddress: String,
    coordinator: AlneMexChatSyncCoordinator
): Boolean {
    // Set entries must already be trimmed and lowercased; for example, " KASPA:QX " matches
    // "kaspa:qx".
    val address = peerAddress.trim().lowercase(Locale.US)
    if (address in addressOnlyPeerAddresses) return true

    val preferences = ContactChatPreferencesStore(coordinator.appContext).load(peerAddress)
    return preferences.isKasiaForced ||
        preferences.hasKasiaCompatibilityHistory ||
        preferences.prefersKasiaCompatibleRoute
}
