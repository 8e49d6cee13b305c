/*
 * Serves profile fetches and domain quotes for one fixed owner address and network through a
 * KnsProfileClient, leaving all pricing rules to WalletKnsV2FeeQuotePolicy.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.profile.KnsProfileClient
import com.alnemex.android.profile.KnsProfileInfo

internal class WalletKnsV2LiveProfileProvider(
    private val client: KnsProfileClient,
    private val ownerAddress: String,
    private val network: CoreNetwork,
) : WalletKnsV2ProfileProvider {
    override suspend fun fetchProfile(): KnsProfileInfo? = client.fetch(ownerAddress, network)

    override suspend fun quoteDomain(rawDomain: String): WalletKnsV2DomainQuote {
        val canonical = WalletKnsV2FeeQuotePolicy.canonicalLabel(rawDomain)
        // Rejecting here means malformed input never reaches the availability or fee-tier network
        // calls.
        if (canonical.isEmpty()) {
            throw WalletKnsV2PresentationException(WalletKnsV2PresentationFailure.InvalidInput)
        }
        val availability = client.checkDomainAvailability(
            address = ownerAddress,
            domainName = "$canonical.kas",
            network = network,
        )
        // Tiers are fetched even for reserved domains, whose quote ignores them.
        val feeTiers = client.fetchInscribeFeeTiers(network)
        return WalletKnsV2FeeQuotePolicy.quote(canonical, availability, feeTiers, network)
    }
}
