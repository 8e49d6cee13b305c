/*
 * Finds the one manifest route a binding points to, and returns null when none fit or several do.
 * resolve normalizes each field, narrows the manifest by recipient and key id, then tests each
 * candidate's route alias through ContextualAliasPolicy.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.protocol.ContextualAliasPolicy
import java.util.Locale

object WalletKasiaReceiveBindingResolver {
    fun resolve(
        manifest: WalletKasiaReceiveManifest,
        binding: WalletKasiaReceiveBinding,
    ): WalletKasiaReceiveRoute? {
        val recipient = binding.expectedRecipientAddress.normalizedOrNull()
        val keyId = binding.expectedKeyId.normalizedOrNull()
        val senderAddress = binding.senderAddress.normalizedOrNull()
        val routeAlias = binding.routeAlias.normalizedOrNull()

        // A field that is given but blank after trimming rejects the binding rather than counting
        // as absent.
        if (
            (binding.expectedRecipientAddress != null && recipient == null) ||
            (binding.expectedKeyId != null && keyId == null) ||
            (binding.senderAddress != null && senderAddress == null) ||
            (binding.routeAlias != null && routeAlias == null) ||
            (binding.requiresKeyId && (keyId == null || senderAddress == null))
        ) return null

        // Without a recipient or key id, candidates returns every route, so the sender and the
        // alias are both needed.
        if (recipient == null && keyId == null && (senderAddress == null || routeAlias == null)) return null
        return manifest.candidates(recipient, keyId)
            .filter { candidate ->
                if (routeAlias != null) {
                    // The legacy route may also accept an alias that is not route-scoped, but only
                    // when the given recipient equals its address.
                    routeAliasMatches(routeAlias, senderAddress, candidate.recipientAddress) ||
                        (
                            candidate.source == WalletKasiaReceiveKeySource.LegacyAccount0 &&
                                !ContextualAliasPolicy.isRouteScopedAlias(routeAlias) &&
                                recipient == candidate.recipientAddress
                            )
                } else {
                    // Without an alias, only the legacy route with the expected recipient
                    // qualifies, so a key id alone never resolves.
                    candidate.source == WalletKasiaReceiveKeySource.LegacyAccount0 &&
                        recipient == candidate.recipientAddress
                }
            }
            .singleOrNull()
    }

    private fun routeAliasMatches(
        routeAlias: String,
        senderAddress: String?,
        recipientAddress: String,
    ): Boolean {
        val sender = senderAddress ?: return false
        if (!ContextualAliasPolicy.isRouteScopedAlias(routeAlias)) return false
        // The alias must equal one of the lowercased watch aliases derived from the canonical
        // registrations for this sender and recipient.
        return ContextualAliasPolicy
            .canonicalModernRouteRegistrationAliases(sender, recipientAddress)
            .flatMap { alias -> ContextualAliasPolicy.watchAliases(alias) }
            .map(String::trim)
            .map { it.lowercase(Locale.US) }
            .toSet()
            .contains(routeAlias)
    }

    private fun String?.normalizedOrNull(): String? =
        this?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }
}
