/*
 * Turns the contact address held in the root UI state into a resolved address. A Kaspa-prefixed
 * address is accepted directly, and any other text is resolved as a KNS name on the currently
 * selected network.
 */
package com.alnemex.android.ui.wallet
import com.alnemex.android.profile.KnsProfileClient
import java.util.Locale

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alnemex.android.core.CoreNetwork

internal suspend fun resolveSavedContact(context: Context, rootUiState: AlneMexRootUiState, activeNetwork: MutableState<CoreNetwork>): ResolvedManualContactAddress {
    return resolveManualContactAddress(
        context = context.applicationContext,
        address = rootUiState.contactAddress,
        network = activeNetwork.value,
    )
}

/**
 * A Kaspa address is taken as given, lowercased; anything else is looked up as a KNS name on the
 * given network, and the name becomes the display-name hint.
 */
internal suspend fun resolveManualContactAddress(
    context: Context,
    address: String,
    network: CoreNetwork,
): ResolvedManualContactAddress {
    val value = address.trim()
    // Blank or whitespace-only input fails with IllegalArgumentException before any lookup.
    require(value.isNotEmpty()) { "Adresse fehlt." }
    // Locale.US keeps prefix matching independent of the device locale, so "KASPA:ABC" becomes
    // "kaspa:abc" and matches.
    val lowered = value.lowercase(Locale.US)
    if (lowered.startsWith("kaspa:") || lowered.startsWith("kaspatest:")) {
        // A bare prefix such as "kaspa:" is rejected; the text after the colon is checked only for
        // being non-empty.
        require(lowered.substringAfter(':').isNotEmpty()) { "Adresse ist ungueltig." }
        return ResolvedManualContactAddress(address = lowered, displayNameHint = null)
    }
    // The lookup uses the trimmed original text, not the lowercased copy, and a null result
    // becomes an IllegalArgumentException.
    val resolution = KnsProfileClient(context).resolveDomain(value, network)
        ?: throw IllegalArgumentException("KNS-Name konnte nicht aufgeloest werden.")
    return ResolvedManualContactAddress(
        address = resolution.ownerAddress.trim().lowercase(Locale.US),
        displayNameHint = resolution.domain,
    )
}
