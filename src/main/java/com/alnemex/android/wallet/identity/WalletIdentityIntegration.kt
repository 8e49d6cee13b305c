/*
 * Decides, per address surface, which Kaspa address the wallet sends from and which incoming
 * sender addresses it accepts when identity rotation is on. It falls back to legacy behaviour when
 * the feature is off for the network or no contact is known. Outbound sends go through
 * outboundBinding and resolveOutboundDirectChat. Inbound chat and profile resolvers call
 * inboundBinding first, then check the stored chat binding for the contact's stable id. Rotation
 * paths canonicalise addresses with canonicalIntegrationAddress and turn inconsistent lookups or
 * stored state into a WalletIdentityIntegrationException. Nothing is kept between calls, and all
 * data comes from the arguments and lookups.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletAddressContext
import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletAddressRouteSource
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import com.alnemex.android.wallet.communication.WalletCommunicationAddressBranch
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Stateless entry points. Each call either returns a binding or resolution, or throws
 * WalletIdentityIntegrationException carrying a WalletIdentityIntegrationFailure.
 */
object WalletIdentityIntegration {
    /**
     * Chooses the sending route for a surface. The surface and legacy route are checked before the
     * feature flag, so a malformed legacy route fails even when rotation is disabled. The
     * communication route is validated only when it will be returned. A disabled feature and a
     * null communication route both fall back to legacyRoute, but with different modes.
     */
    fun outboundBinding(
        surface: WalletAddressSurface,
        legacyRoute: WalletAddressRoute,
        communicationRoute: WalletAddressRoute?,
        configuration: WalletV2FeatureConfiguration,
    ): OutboundWalletIdentitySurfaceBinding {
        if (!surface.supportsIdentityRotation()) {
            throw failure(WalletIdentityIntegrationFailure.UnsupportedSurface)
        }
        validateLegacyRoute(legacyRoute, surface)
        if (
            !WalletIdentityRotationAvailability.isEnabled(configuration, legacyRoute.network)
        ) {
            return OutboundWalletIdentitySurfaceBinding(
                surface = surface,
                mode = WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled,
                route = legacyRoute,
            )
        }
        if (communicationRoute == null) {
            return OutboundWalletIdentitySurfaceBinding(
                surface = surface,
                mode = WalletIdentitySurfaceBindingMode.LegacyIdentityUnavailable,
                route = legacyRoute,
            )
        }
        // The communication route must be on the legacy route's network, so the two routes cannot
        // mix mainnet and testnet.
        validateCommunicationRoute(communicationRoute, surface, legacyRoute.network)
        return OutboundWalletIdentitySurfaceBinding(
            surface = surface,
            mode = WalletIdentitySurfaceBindingMode.CommunicationIdentity,
            route = communicationRoute,
        )
    }

    /**
     * Classifies an incoming identity address against stored contact state. Unknown addresses, and
     * any address while the feature is disabled, are accepted as they are, with only that address
     * accepted. For a known contact, the stored state must be consistent. The address must also be
     * its current identity, or its previous one during an unexpired grace period; otherwise the
     * result is StateConflict.
     */
    suspend fun inboundBinding(
        surface: WalletAddressSurface,
        identityAddress: String,
        network: CoreNetwork,
        nowMillis: Long,
        configuration: WalletV2FeatureConfiguration,
        lookup: WalletIdentityInboundContactLookup,
    ): InboundWalletIdentitySurfaceBinding {
        if (!surface.supportsIdentityRotation()) {
            throw failure(WalletIdentityIntegrationFailure.UnsupportedSurface)
        }
        // Normalisation runs before the feature check, so a non-canonical address throws
        // InvalidAddress even when rotation is disabled.
        val normalized = identityAddress.canonicalIntegrationAddress(network)
        // A non-positive clock is rejected before nowMillis is used for the accepted-address list
        // and the grace-window comparison below.
        if (nowMillis <= 0L) throw failure(WalletIdentityIntegrationFailure.InvalidAddress)
        if (
            !WalletIdentityRotationAvailability.isEnabled(configuration, network)
        ) {
            return InboundWalletIdentitySurfaceBinding(
                surface = surface,
                mode = WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled,
                matchedIdentityAddress = normalized,
                stableContactId = null,
                currentIdentityAddress = null,
                acceptedIdentityAddresses = listOf(normalized),
            )
        }

        val contact = lookup.find(normalized)
        if (contact == null) {
            return InboundWalletIdentitySurfaceBinding(
                surface = surface,
                mode = WalletIdentitySurfaceBindingMode.LegacyUnknownContact,
                matchedIdentityAddress = normalized,
                stableContactId = null,
                currentIdentityAddress = null,
                acceptedIdentityAddresses = listOf(normalized),
            )
        }

        val state = contact.state
        // The stored contact must pass validatedOrNull, belong to the requested network, and have
        // a positive creation time. updatedAtMillis must not be earlier than createdAtMillis;
        // equal timestamps pass.
        if (
            state.validatedOrNull() == null ||
            state.network != network ||
            contact.createdAtMillis <= 0L ||
            contact.updatedAtMillis < contact.createdAtMillis
        ) {
            throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }
        // Any exception from computing the accepted set, whatever its type, becomes StateConflict.
        val accepted = runCatching {
            state.inboundIdentityAddresses(nowMillis)
        }.getOrElse {
            throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }
        // The address must appear in the state's own accepted list and also match the current or
        // previous identity below. Both checks must agree.
        if (normalized !in accepted) throw failure(WalletIdentityIntegrationFailure.StateConflict)

        // Example: the previous address matches, status is Grace and graceUntilMillis is 5000.
        // With nowMillis 5000 the result is ContactGracePrevious, because the bound is inclusive.
        // With nowMillis 5001, or a null graceUntilMillis, the result is StateConflict. If current
        // and previous were equal, the current branch wins, since the branches are tried in order.
        val mode = when (normalized) {
            state.currentIdentityAddress ->
                WalletIdentitySurfaceBindingMode.ContactCurrent
            state.previousIdentityAddress -> {
                if (
                    state.status != WalletIdentityContactStatus.Grace ||
                    state.graceUntilMillis.let { it == null || nowMillis > it }
                ) {
                    throw failure(WalletIdentityIntegrationFailure.StateConflict)
                }
                WalletIdentitySurfaceBindingMode.ContactGracePrevious
            }
            else -> throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }
        return InboundWalletIdentitySurfaceBinding(
            surface = surface,
            mode = mode,
            matchedIdentityAddress = normalized,
            stableContactId = state.stableContactId,
            currentIdentityAddress = state.currentIdentityAddress,
            acceptedIdentityAddresses = accepted,
        )
    }

    /**
     * Finds which local chat an incoming direct message belongs to; only the Chat and Push
     * surfaces are allowed. For a known contact, the returned peerAddress is the one stored in the
     * contact's chat binding, not the wire sender. That way messages from a rotated identity
     * resolve to the same peer.
     */
    suspend fun resolveInboundDirectChat(
        surface: WalletAddressSurface,
        legacyPeerAddress: String,
        wireSenderAddress: String,
        network: CoreNetwork,
        nowMillis: Long,
        configuration: WalletV2FeatureConfiguration,
        lookup: WalletIdentityInboundDirectChatLookupDependencies,
    ): InboundWalletIdentityDirectChatResolution {
        if (!surface.supportsInboundDirectChatRotation()) {
            throw failure(WalletIdentityIntegrationFailure.UnsupportedSurface)
        }
        // When disabled, the raw strings are returned unchanged and uncanonicalised, unlike the
        // enabled paths.
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, network)) {
            return InboundWalletIdentityDirectChatResolution(
                surface = surface,
                mode = WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled,
                peerAddress = legacyPeerAddress,
                wireSenderAddress = wireSenderAddress,
                stableContactId = null,
            )
        }

        // The legacy peer is canonicalised first, so an invalid peer fails with InvalidAddress
        // even when the sender turns out to be unknown.
        val normalizedLegacyPeer = legacyPeerAddress.canonicalIntegrationAddress(network)
        val binding = inboundBinding(
            surface = surface,
            identityAddress = wireSenderAddress,
            network = network,
            nowMillis = nowMillis,
            configuration = configuration,
            lookup = WalletIdentityInboundContactLookup(lookup.contactForIdentityAddress),
        )
        // Only LegacyUnknownContact and the two contact modes are expected from inboundBinding
        // here. The three modes that do not come from a contact lookup are treated as
        // StateConflict.
        when (binding.mode) {
            WalletIdentitySurfaceBindingMode.LegacyUnknownContact -> {
                if (binding.stableContactId != null) {
                    throw failure(WalletIdentityIntegrationFailure.StateConflict)
                }
                // For an unknown sender the peer is the caller's canonical legacy peer, while
                // wireSenderAddress is the canonical sender.
                return InboundWalletIdentityDirectChatResolution(
                    surface = surface,
                    mode = binding.mode,
                    peerAddress = normalizedLegacyPeer,
                    wireSenderAddress = binding.matchedIdentityAddress,
                    stableContactId = null,
                )
            }
            WalletIdentitySurfaceBindingMode.ContactCurrent,
            WalletIdentitySurfaceBindingMode.ContactGracePrevious -> Unit
            WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled,
            WalletIdentitySurfaceBindingMode.LegacyIdentityUnavailable,
            WalletIdentitySurfaceBindingMode.CommunicationIdentity ->
                throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }

        val stableId = binding.stableContactId
            ?: throw failure(WalletIdentityIntegrationFailure.StateConflict)
        // CancellationException is rethrown so coroutine cancellation still propagates. Every
        // other failure of the lookup becomes StateConflict.
        val chatBinding = try {
            lookup.chatBindingForStableContactId(stableId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }
        // A stored peer that fails canonicalisation is reported as StateConflict rather than
        // InvalidAddress. This marks the bad value as a stored-state problem, not a caller input
        // problem.
        val normalizedBoundPeer = chatBinding?.peerAddress?.let { peer ->
            try {
                peer.canonicalIntegrationAddress(network)
            } catch (_: WalletIdentityIntegrationException) {
                throw failure(WalletIdentityIntegrationFailure.StateConflict)
            }
        }
        // The chat binding must exist, belong to the same stable id and have a positive bound
        // time.
        if (
            chatBinding == null ||
            chatBinding.stableContactId != stableId ||
            chatBinding.boundAtMillis <= 0L ||
            chatBinding.peerAddress != normalizedBoundPeer
        ) {
            throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }
        return InboundWalletIdentityDirectChatResolution(
            surface = surface,
            mode = binding.mode,
            peerAddress = chatBinding.peerAddress,
            wireSenderAddress = binding.matchedIdentityAddress,
            stableContactId = stableId,
        )
    }

    /**
     * Picks the wire recipient for a message sent in a local chat, using the same Chat/Push
     * restriction as the inbound resolver. A peer with a chat binding is always sent to the
     * contact's current identity, never the previous one, with mode ContactCurrent. An unbound
     * peer is sent to directly.
     */
    suspend fun resolveOutboundDirectChat(
        surface: WalletAddressSurface,
        localPeerAddress: String,
        network: CoreNetwork,
        configuration: WalletV2FeatureConfiguration,
        lookup: WalletIdentityOutboundDirectChatLookup,
    ): OutboundWalletIdentityDirectChatResolution {
        if (!surface.supportsInboundDirectChatRotation()) {
            throw failure(WalletIdentityIntegrationFailure.UnsupportedSurface)
        }
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, network)) {
            return OutboundWalletIdentityDirectChatResolution(
                surface = surface,
                mode = WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled,
                localPeerAddress = localPeerAddress,
                wireRecipientAddress = localPeerAddress,
                stableContactId = null,
            )
        }

        val normalizedLocalPeer = localPeerAddress.canonicalIntegrationAddress(network)
        val boundContact = try {
            lookup.find(normalizedLocalPeer)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }
        if (boundContact == null) {
            return OutboundWalletIdentityDirectChatResolution(
                surface = surface,
                mode = WalletIdentitySurfaceBindingMode.LegacyUnknownContact,
                localPeerAddress = normalizedLocalPeer,
                wireRecipientAddress = normalizedLocalPeer,
                stableContactId = null,
            )
        }
        val binding = boundContact.binding
        val contact = boundContact.contact
        val state = contact.state
        // The binding and contact must agree: same peer and same stable id, a positive bound time,
        // and a valid contact state on this network with consistent timestamps.
        if (
            binding.peerAddress != normalizedLocalPeer ||
            binding.stableContactId != state.stableContactId ||
            binding.boundAtMillis <= 0L ||
            state.validatedOrNull() == null ||
            state.network != network ||
            contact.createdAtMillis <= 0L ||
            contact.updatedAtMillis < contact.createdAtMillis
        ) {
            throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }
        // The stored current identity is checked again as a canonical pubkey address for this
        // network before it becomes the recipient. A failure points at stored state, so it becomes
        // StateConflict.
        val target = try {
            state.currentIdentityAddress.canonicalIntegrationAddress(network)
        } catch (_: WalletIdentityIntegrationException) {
            throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }
        return OutboundWalletIdentityDirectChatResolution(
            surface = surface,
            mode = WalletIdentitySurfaceBindingMode.ContactCurrent,
            localPeerAddress = normalizedLocalPeer,
            wireRecipientAddress = target,
            stableContactId = state.stableContactId,
        )
    }

    /**
     * Profile counterpart of resolveInboundDirectChat, fixed to the Profile surface and with no
     * surface check. For an unknown owner, the legacy peer must equal the wire owner. For a known
     * contact, the result names the stable peer whose profile this is.
     */
    suspend fun resolveInboundProfile(
        legacyPeerAddress: String,
        wireOwnerAddress: String,
        network: CoreNetwork,
        nowMillis: Long,
        configuration: WalletV2FeatureConfiguration,
        lookup: WalletIdentityInboundDirectChatLookupDependencies,
    ): InboundWalletIdentityProfileResolution {
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, network)) {
            return InboundWalletIdentityProfileResolution(
                mode = WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled,
                stablePeerAddress = legacyPeerAddress,
                wireOwnerAddress = wireOwnerAddress,
                stableContactId = null,
            )
        }

        val normalizedLegacyPeer = legacyPeerAddress.canonicalIntegrationAddress(network)
        val binding = inboundBinding(
            surface = WalletAddressSurface.Profile,
            identityAddress = wireOwnerAddress,
            network = network,
            nowMillis = nowMillis,
            configuration = configuration,
            lookup = WalletIdentityInboundContactLookup(lookup.contactForIdentityAddress),
        )
        when (binding.mode) {
            WalletIdentitySurfaceBindingMode.LegacyUnknownContact -> {
                // Example: legacy peer A with wire owner A resolves to A. Wire owner B with no
                // contact and legacy peer A is a StateConflict, since nothing links B to A.
                if (normalizedLegacyPeer != binding.matchedIdentityAddress) {
                    throw failure(WalletIdentityIntegrationFailure.StateConflict)
                }
                return InboundWalletIdentityProfileResolution(
                    mode = binding.mode,
                    stablePeerAddress = normalizedLegacyPeer,
                    wireOwnerAddress = binding.matchedIdentityAddress,
                    stableContactId = null,
                )
            }
            WalletIdentitySurfaceBindingMode.ContactCurrent,
            WalletIdentitySurfaceBindingMode.ContactGracePrevious -> Unit
            WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled,
            WalletIdentitySurfaceBindingMode.LegacyIdentityUnavailable,
            WalletIdentitySurfaceBindingMode.CommunicationIdentity ->
                throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }

        // From here the logic matches resolveInboundDirectChat: the stable id must have a
        // consistent chat binding, and that binding's peer becomes stablePeerAddress.
        val stableId = binding.stableContactId
            ?: throw failure(WalletIdentityIntegrationFailure.StateConflict)
        val chatBinding = try {
            lookup.chatBindingForStableContactId(stableId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }
        val normalizedBoundPeer = chatBinding?.peerAddress?.let { peer ->
            try {
                peer.canonicalIntegrationAddress(network)
            } catch (_: WalletIdentityIntegrationException) {
                throw failure(WalletIdentityIntegrationFailure.StateConflict)
            }
        }
        if (
            chatBinding == null ||
            chatBinding.stableContactId != stableId ||
            chatBinding.boundAtMillis <= 0L ||
            chatBinding.peerAddress != normalizedBoundPeer
        ) {
            throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }
        return InboundWalletIdentityProfileResolution(
            mode = binding.mode,
            stablePeerAddress = chatBinding.peerAddress,
            wireOwnerAddress = binding.matchedIdentityAddress,
            stableContactId = stableId,
        )
    }

    /**
     * Lists every identity address under which a stable peer's profile should be synced. A
     * disabled feature or an unbound peer gives a single entry with the peer as its own owner. A
     * bound contact gives one entry per address from inboundIdentityAddresses, in that order.
     */
    suspend fun profileSyncTargets(
        stablePeerAddress: String,
        network: CoreNetwork,
        nowMillis: Long,
        configuration: WalletV2FeatureConfiguration,
        lookup: WalletIdentityProfileSyncLookup,
    ): List<InboundWalletIdentityProfileResolution> {
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, network)) {
            return listOf(
                InboundWalletIdentityProfileResolution(
                    mode = WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled,
                    stablePeerAddress = stablePeerAddress,
                    wireOwnerAddress = stablePeerAddress,
                    stableContactId = null,
                ),
            )
        }

        val normalizedStablePeer = stablePeerAddress.canonicalIntegrationAddress(network)
        val boundContact = try {
            lookup.find(normalizedStablePeer)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }
        if (boundContact == null) {
            return listOf(
                InboundWalletIdentityProfileResolution(
                    mode = WalletIdentitySurfaceBindingMode.LegacyUnknownContact,
                    stablePeerAddress = normalizedStablePeer,
                    wireOwnerAddress = normalizedStablePeer,
                    stableContactId = null,
                ),
            )
        }
        val binding = boundContact.binding
        val contact = boundContact.contact
        val state = contact.state
        if (
            binding.peerAddress != normalizedStablePeer ||
            binding.stableContactId != state.stableContactId ||
            binding.boundAtMillis <= 0L ||
            state.validatedOrNull() == null ||
            state.network != network ||
            contact.createdAtMillis <= 0L ||
            contact.updatedAtMillis < contact.createdAtMillis
        ) {
            throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }

        val accepted = runCatching {
            state.inboundIdentityAddresses(nowMillis)
        }.getOrElse {
            throw failure(WalletIdentityIntegrationFailure.StateConflict)
        }
        // Example: accepted [current, previous] yields two resolutions, ContactCurrent then
        // ContactGracePrevious, with the same stablePeerAddress and stable id. Unlike
        // inboundBinding, status and graceUntilMillis are not rechecked here. Any address matching
        // neither identity makes the whole call throw.
        return accepted.map { identity ->
            val mode = when (identity) {
                state.currentIdentityAddress -> WalletIdentitySurfaceBindingMode.ContactCurrent
                state.previousIdentityAddress -> WalletIdentitySurfaceBindingMode.ContactGracePrevious
                else -> throw failure(WalletIdentityIntegrationFailure.StateConflict)
            }
            InboundWalletIdentityProfileResolution(
                mode = mode,
                stablePeerAddress = normalizedStablePeer,
                wireOwnerAddress = identity,
                stableContactId = state.stableContactId,
            )
        }
    }

    /**
     * Surfaces on which identity addresses may be bound. The when has no else branch, so a new
     * surface must be classified here before this compiles.
     */
    private fun WalletAddressSurface.supportsIdentityRotation(): Boolean = when (this) {
        WalletAddressSurface.Chat,
        WalletAddressSurface.Push,
        WalletAddressSurface.Profile,
        WalletAddressSurface.Kns -> true
        WalletAddressSurface.Gift,
        WalletAddressSurface.PointOfSale,
        WalletAddressSurface.Pulse,
        WalletAddressSurface.Groups -> false
    }

    /**
     * A narrower set used by both direct-chat resolvers. Profile and Kns pass inboundBinding's
     * check but not this one.
     */
    private fun WalletAddressSurface.supportsInboundDirectChatRotation(): Boolean =
        this == WalletAddressSurface.Chat || this == WalletAddressSurface.Push

    /**
     * A legacy route must be an Identity request served from the Legacy context through the
     * CompatibilityLegacy source, at account, chain and index zero. Its address and key must also
     * pass WalletIdentityRotationCodec for the route's network.
     */
    private fun validateLegacyRoute(
        route: WalletAddressRoute,
        surface: WalletAddressSurface,
    ) {
        if (
            route.surface != surface ||
            route.requestedContext != WalletAddressContext.Identity ||
            route.effectiveContext != WalletAddressContext.Legacy ||
            route.source != WalletAddressRouteSource.CompatibilityLegacy ||
            route.account != 0 ||
            route.chain != 0 ||
            route.index != 0 ||
            !WalletIdentityRotationCodec.validIdentity(
                route.address,
                route.publicKeyHex,
                route.network,
            )
        ) {
            throw failure(WalletIdentityIntegrationFailure.InvalidRoute)
        }
    }

    /**
     * Counterpart of validateLegacyRoute for the rotated identity. Both contexts must be Identity
     * and the source must be CommunicationIdentity. Account and chain must match the communication
     * Identity branch. index is not constrained, so any position on that branch passes.
     */
    private fun validateCommunicationRoute(
        route: WalletAddressRoute,
        surface: WalletAddressSurface,
        network: CoreNetwork,
    ) {
        if (
            route.surface != surface ||
            route.requestedContext != WalletAddressContext.Identity ||
            route.effectiveContext != WalletAddressContext.Identity ||
            route.source != WalletAddressRouteSource.CommunicationIdentity ||
            route.network != network ||
            route.account != WalletCommunicationAddressBranch.Identity.account ||
            route.chain != WalletCommunicationAddressBranch.Identity.chain ||
            !WalletIdentityRotationCodec.validIdentity(
                route.address,
                route.publicKeyHex,
                route.network,
            )
        ) {
            throw failure(WalletIdentityIntegrationFailure.InvalidRoute)
        }
    }

    /**
     * Returned rather than thrown, so each call site writes throw failure(...) and the compiler
     * sees that the branch ends there.
     */
    private fun failure(
        value: WalletIdentityIntegrationFailure,
    ): WalletIdentityIntegrationException =
        WalletIdentityIntegrationException(value)

}

/**
 * Accepts only an address that is already canonical, and returns it unchanged. The input must
 * equal its trimmed, US-locale lowercase form, so ' kaspa:...' or 'KASPA:...' is rejected rather
 * than repaired. It must be at most 256 characters with no NUL, decode as a PubKey address and
 * carry a 32-byte payload. Any failure throws InvalidAddress.
 */
private fun String.canonicalIntegrationAddress(
    network: CoreNetwork,
): String {
    val normalized = trim().lowercase(Locale.US)
    val decoded = KaspaAddress.decode(this)
    // Mainnet expects the kaspa prefix, and every other network expects kaspatest.
    val expectedHrp = if (network == CoreNetwork.Mainnet) "kaspa" else "kaspatest"
    if (
        this != normalized ||
        length > 256 ||
        contains('\u0000') ||
        decoded == null ||
        decoded.type != KaspaAddressType.PubKey ||
        decoded.hrp != expectedHrp ||
        decoded.payload.size != 32
    ) {
        throw WalletIdentityIntegrationException(
            WalletIdentityIntegrationFailure.InvalidAddress,
        )
    }
    return normalized
}
