/*
 * Builds a KNS session for the stored wallet and turns user actions into operation requests.
 * createWalletKnsV2Session checks the network, builds the runtime and, when writes can start, a
 * profile provider bound to the owner. walletKnsV2Request validates the inputs for an action and
 * maps it to one WalletKnsOperationRequest, using requiredAssetId for actions on an existing
 * domain. Invalid input throws WalletKnsV2PresentationException.
 */
package com.alnemex.android.wallet.kns

import android.content.Context
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.profile.KnsDomainInfo
import com.alnemex.android.profile.KnsProfileClient
import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.util.Locale

suspend fun createWalletKnsV2Session(
    context: Context,
    repository: WalletRepository,
    configuration: WalletV2FeatureConfiguration,
    network: CoreNetwork,
): WalletKnsV2Session {
    // An unknown stored wire name is treated as an invalid route rather than falling back to a
    // default network.
    val storedNetwork = repository.loadStoredWallet()?.network?.let { wireName ->
        when (wireName) {
            CoreNetwork.Mainnet.wireName -> CoreNetwork.Mainnet
            CoreNetwork.Testnet.wireName -> CoreNetwork.Testnet
            else -> throw WalletKnsOperationException(WalletKnsOperationFailure.InvalidRoute)
        }
    }
    // With no stored wallet, storedNetwork is null and can never equal the non-null network, so
    // this check also throws.
    if (storedNetwork != network) {
        throw WalletKnsOperationException(WalletKnsOperationFailure.InvalidRoute)
    }

    // One client on the application context is shared by the submitter, the route refresher and
    // the profile provider.
    val profileClient = KnsProfileClient(context.applicationContext)
    val runtime = WalletKnsV2RuntimeFoundation.makeRuntime(
        context = context.applicationContext,
        configuration = configuration,
        adapter = WalletKnsOperationAdapter(WalletRepositoryKnsOperationBridge(repository)),
        primarySubmitter = KnsProfilePrimarySubmitter(profileClient),
        routeRefresher = KnsProfileRouteRefresher(profileClient),
        recoveryRouteValidator = repository,
        network = network,
    )
    // The owner is only resolved when writes are possible and must be on the session's network.
    val owner = if (runtime.canStartWrites) {
        // A failure while resolving the owner leaves owner null, as does an owner on another
        // network; the session is then built with no owner address and no profile provider.
        runCatching {
            repository.walletV2KnsResolvedOwner(WalletKnsOwnerSelection.CommunicationIdentity)
        }.getOrNull()?.takeIf { it.binding.route.network == network }
    } else {
        null
    }
    val profileProvider = owner?.let {
        WalletKnsV2LiveProfileProvider(
            client = profileClient,
            ownerAddress = it.binding.route.address,
            network = network,
        )
    }
    return WalletKnsV2Session(
        controller = WalletKnsV2Controller(WalletKnsV2RuntimeProductService(runtime)),
        network = network,
        ownerAddress = owner?.binding?.route?.address,
        profileProvider = profileProvider,
    )
}

fun walletKnsV2Request(
    action: WalletKnsV2Action,
    selectedDomain: KnsDomainInfo?,
    profileField: KnsProfileFieldKey,
    profileValue: String,
    transferTarget: String,
    domainQuote: WalletKnsV2DomainQuote?,
): WalletKnsOperationRequest = when (action) {
    WalletKnsV2Action.OrderDomain -> {
        // Ordering needs a quote from an earlier step; without one the fee is unknown, so this
        // fails with FeeUnavailable.
        val quote = domainQuote ?: throw WalletKnsV2PresentationException(WalletKnsV2PresentationFailure.FeeUnavailable)
        WalletKnsOperationRequest.DomainInscribe(
            domain = quote.domain,
            commitSompi = quote.commitSompi,
            revealSompi = quote.revealSompi,
            maxFeeSompi = quote.maxFeeSompi,
        )
    }
    // Setting the primary domain passes only the asset id, with no fee cap.
    WalletKnsV2Action.SetPrimary -> WalletKnsOperationRequest.SetPrimaryDomain(
        requiredAssetId(selectedDomain),
    )
    WalletKnsV2Action.UpdateProfile -> {
        val normalized = profileValue.trim()
        // Length is counted in code points, so a character outside the BMP, stored as two chars,
        // counts only once against maxLength.
        if (normalized.isEmpty() || normalized.codePointCount(0, normalized.length) > profileField.maxLength) {
            throw WalletKnsV2PresentationException(WalletKnsV2PresentationFailure.InvalidInput)
        }
        WalletKnsOperationRequest.ProfileFieldUpdate(
            assetId = requiredAssetId(selectedDomain),
            key = profileField,
            value = normalized,
            maxFeeSompi = WalletKnsV2FeeQuotePolicy.MaximumNetworkFeeSompi,
        )
    }
    WalletKnsV2Action.TransferDomain -> {
        // Only emptiness is checked here; the lowercased target is passed on unchanged otherwise.
        val normalized = transferTarget.trim().lowercase(Locale.US)
        if (normalized.isEmpty()) {
            throw WalletKnsV2PresentationException(WalletKnsV2PresentationFailure.InvalidInput)
        }
        WalletKnsOperationRequest.DomainTransfer(
            assetId = requiredAssetId(selectedDomain),
            targetAddress = normalized,
            maxFeeSompi = WalletKnsV2FeeQuotePolicy.MaximumNetworkFeeSompi,
        )
    }
}

/**
 * Gives the title source for each profile field; some differ from the key name, for example
 * ContactEmail gives Email.
 */
fun KnsProfileFieldKey.walletV2TitleSource(): String = when (this) {
    KnsProfileFieldKey.RedirectUrl -> "Redirect"
    KnsProfileFieldKey.AvatarUrl -> "Avatar"
    KnsProfileFieldKey.BannerUrl -> "Banner"
    KnsProfileFieldKey.Bio -> "Bio"
    KnsProfileFieldKey.X -> "X"
    KnsProfileFieldKey.Website -> "Website"
    KnsProfileFieldKey.Telegram -> "Telegram"
    KnsProfileFieldKey.Discord -> "Discord"
    KnsProfileFieldKey.ContactEmail -> "Email"
    KnsProfileFieldKey.Github -> "GitHub"
}

/**
 * A null domain, a null inscription id or a blank one all give NoDomain; the id that is returned
 * is trimmed.
 */
private fun requiredAssetId(domain: KnsDomainInfo?): String {
    val inscriptionId = domain?.inscriptionId?.trim()
    if (inscriptionId.isNullOrEmpty()) {
        throw WalletKnsV2PresentationException(WalletKnsV2PresentationFailure.NoDomain)
    }
    return inscriptionId
}
