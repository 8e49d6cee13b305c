/*
 * Wraps a legacy account 0 Groups address route and checks at construction that its address is the
 * normalized encoding of its own public key on the route's network. Any mismatch throws a
 * StateConflict integration exception, so an instance exists only for a route that passed every
 * check. requireAccount0Address then checks later candidates against that stored address after
 * trimming and lowercasing them.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.protocol.Hex
import com.alnemex.android.wallet.identity.WalletIdentityIntegrationException
import com.alnemex.android.wallet.identity.WalletIdentityIntegrationFailure
import java.util.Locale

class WalletGroupAccount0Binding
constructor(
    val route: WalletAddressRoute,
) {
    val address: String
        get() = route.address
    val publicKeyHex: String
        get() = route.publicKeyHex

    init {
        // Maps the core network to the Kaspa network whose hrp and re-encoding the checks below
        // compare against.
        val network =
            when (route.network) {
                CoreNetwork.Mainnet -> KaspaNetwork.Mainnet
                CoreNetwork.Testnet -> KaspaNetwork.Testnet
            }
        // Decode failures become null instead of throwing, so bad hex or an undecodable address
        // ends in the StateConflict below.
        val publicKey = runCatching { Hex.decode(route.publicKeyHex) }.getOrNull()
        val decoded = runCatching { KaspaAddress.decode(route.address) }.getOrNull()
        // Only the normalized legacy account 0 address derived from its own public key is accepted.
        val derivedCorrectly =
            route.surface == WalletAddressSurface.Groups &&
                route.requestedContext == WalletAddressContext.Legacy &&
                route.effectiveContext == WalletAddressContext.Legacy &&
                route.source == WalletAddressRouteSource.CompatibilityLegacy &&
                route.address.isNotBlank() &&
                route.address == route.address.trim().lowercase(Locale.US) &&
                route.publicKeyHex.length == 64 &&
                route.publicKeyHex.all { it in '0'..'9' || it in 'a'..'f' } &&
                publicKey != null &&
                decoded?.type == KaspaAddressType.PubKey &&
                decoded?.hrp == network.hrp &&
                decoded?.payload.contentEquals(publicKey) &&
                KaspaAddress.fromPublicKey(publicKey, network) == route.address &&
                route.account == 0 &&
                route.chain == 0 &&
                route.index == 0
        if (!derivedCorrectly) {
            throw WalletIdentityIntegrationException(WalletIdentityIntegrationFailure.StateConflict)
        }
    }

    // Trims and lowercases the candidate first, so " ABC " matches a stored "abc". A blank
    // candidate becomes empty and is rejected. Returns the stored address.
    fun requireAccount0Address(candidate: String): String {
        val normalizedCandidate = candidate.trim().lowercase(Locale.US)
        if (normalizedCandidate.isEmpty() || normalizedCandidate != address) {
            throw WalletIdentityIntegrationException(WalletIdentityIntegrationFailure.StateConflict)
        }
        return address
    }
}
