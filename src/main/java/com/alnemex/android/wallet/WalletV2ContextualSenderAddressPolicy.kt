/*
 * Computes the sender addresses authorized for a peer. The stable peer address always comes first.
 * The wire owner addresses of current or grace-previous contact bindings are added only when every
 * identity target is a known contact of that same peer. Each address is trimmed, lowercased,
 * checked against the exclusions, and must decode with the network's prefix.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.identity.InboundWalletIdentityProfileResolution
import com.alnemex.android.wallet.identity.WalletIdentitySurfaceBindingMode
import java.util.Locale

object WalletV2ContextualSenderAddressPolicy {
    fun authorizedAddresses(
        stablePeerAddress: String,
        identityTargets: List<InboundWalletIdentityProfileResolution>?,
        network: CoreNetwork,
        excludedAddresses: Set<String>,
    ): List<String> {
        val stable = stablePeerAddress.trim().lowercase(Locale.US)
        val excluded = excludedAddresses.mapTo(linkedSetOf()) { it.trim().lowercase(Locale.US) }
        val expectedPrefix = when (network) {
            CoreNetwork.Mainnet -> KaspaNetwork.Mainnet.hrp
            CoreNetwork.Testnet -> KaspaNetwork.Testnet.hrp
        }
        // An excluded stable address, or one that fails to decode with the expected prefix, yields
        // no authorized addresses at all, not even itself.
        if (stable in excluded || KaspaAddress.decode(stable)?.hrp != expectedPrefix) return emptyList()
        if (identityTargets == null) return listOf(stable)
        if (identityTargets.isEmpty()) return listOf(stable)
        val contextualNonCurrent = identityTargets.any { target ->
            target.stableContactId.isNullOrBlank() ||
                    !target.stablePeerAddress.trim().equals(stable, ignoreCase = true)
        }
        // Wire owner addresses are only added when every target is a known contact of the stable peer.
        if (contextualNonCurrent) return listOf(stable)
        // The stable address stays first, and distinct drops wire addresses that repeat it or each
        // other.
        return buildList {
            add(stable)
            identityTargets.asSequence()
                .filter {
                    it.mode == WalletIdentitySurfaceBindingMode.ContactCurrent ||
                            it.mode == WalletIdentitySurfaceBindingMode.ContactGracePrevious
                }
                .map { it.wireOwnerAddress.trim().lowercase(Locale.US) }
                .filter { wire ->
                    wire !in excluded &&
                            KaspaAddress.decode(wire)?.hrp == expectedPrefix
                }
                .forEach(::add)
        }.distinct()
    }
}
