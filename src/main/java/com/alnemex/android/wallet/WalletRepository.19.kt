package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.data.WalletRootMetadata
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.push.AlneMexPushPeerTrust
import com.alnemex.android.wallet.communication.WalletCommunicationAddressAvailability
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolException
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolFailure
import com.alnemex.android.wallet.kns.WalletKnsAvailability
import com.alnemex.android.wallet.kns.WalletKnsOperationException
import com.alnemex.android.wallet.kns.WalletKnsOperationFailure
import com.alnemex.android.wallet.kns.WalletKnsOwnerRouteSelector
import com.alnemex.android.wallet.kns.WalletKnsOwnerSelection
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator
import com.alnemex.android.wallet.kns.WalletKnsResolvedOwner

internal data class PrivateAddressPoolContext(
    val wallet: StoredWallet,
    val root: WalletRootMetadata
)

internal data class CommunicationAddressPoolContext(
    val wallet: StoredWallet,
    val root: WalletRootMetadata
)

internal data class ContextualPushRouteRegistration(
    val peerAddress: String,
    val selfAddress: String,
    val aliases: List<String>
)

/**
 * Implements WalletKnsRecoveryRouteValidator. Every wallet lookup here first checks the logged-out
 * state, then loads from SecureWalletStore.
 */
class WalletRepository private constructor(private val context: Context) : WalletKnsRecoveryRouteValidator {
    val database = AlneMexDatabase.get(context)
    private val store = SecureWalletStore.get(context)
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
    private val walletAddressRegistry = WalletAddressRegistry(database, store)

    private suspend fun trustedContextualPushPeerAddresses(
        excludedAddresses: Set<String>
    ): List<String> {
        val trustedAddresses = AlneMexPushPeerTrust.trustedPeerAddresses(database)
        // Contacts come first, so their order wins when distinct removes duplicates.
        val candidateAddresses = buildList {
            addAll(database.contactDao().listContacts().map { it.address })
            addAll(database.conversationDao().listConversations().map { it.peerAddress })
        }.map { it.trim() }
            .filter { isWalletAddress(it) }
        // Exclusion and trust are matched on the normalized form, but results are lowercased. A
        // peer listed both as a contact and in a conversation therefore appears once.
        return candidateAddresses
            .filter {
                val normalized = AlneMexPushPeerTrust.normalizeAddress(it)
                normalized !in excludedAddresses && normalized in trustedAddresses
            }.map { it.lowercase() }
            .distinct()
    }

    private fun contextualPushRoutes(
        peerAddresses: List<String>,
        receiverAddress: String
    ): List<ContextualPushRouteRegistration> =
        peerAddresses.mapNotNull { peerAddress ->
            val normalizedPeer = peerAddress.trim().lowercase()
            val aliases = ContextualAliasPolicy.canonicalModernRouteRegistrationAliases(
                normalizedPeer,
                receiverAddress
            ).distinct()
            // A peer with no registration aliases yields no route rather than an empty
            // registration.
            if (aliases.isEmpty()) null else ContextualPushRouteRegistration(
                peerAddress = normalizedPeer,
                selfAddress = receiverAddress,
                aliases = aliases
            )
        }

    /**
     * The prefix match ignores case, so "KASPA:..." also qualifies.
     */
    private fun isWalletAddress(address: String): Boolean =
        address.startsWith("kaspa:", ignoreCase = true) ||
            address.startsWith("kaspatest:", ignoreCase = true)

    private fun privateAddressWalletIfEnabled(): StoredWallet? {
        // A logged-out session hides the wallet even if one is still stored.
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        val enabled = WalletPrivateAddressAvailability.isEnabled(
            walletV2Configuration,
            coreNetwork(wallet)
        )
        return wallet.takeIf { enabled }
    }

    private fun paymentRequestWalletIfEnabled(): StoredWallet? {
        // Feature flags are checked before the wallet is loaded, so a disabled flag never touches
        // the store.
        if (store.isSessionLoggedOut() ||
            !walletV2Configuration.foundationEnabled ||
            !walletV2Configuration.privateReceiveEnabled ||
            !walletV2Configuration.paymentRequestV2Enabled
        ) return null
        val wallet = store.load() ?: return null
        val enabled = PaymentRequestV2Availability.isEnabled(
            walletV2Configuration,
            coreNetwork(wallet)
        )
        return wallet.takeIf { enabled }
    }

    private fun communicationAddressWalletIfEnabled(): StoredWallet? {
        if (store.isSessionLoggedOut()) return null
        val wallet = store.load() ?: return null
        val enabled = WalletCommunicationAddressAvailability.isEnabled(
            walletV2Configuration,
            coreNetwork(wallet)
        )
        return wallet.takeIf { enabled }
    }

    private suspend fun admitWalletV2PaymentRequest(
        request: PaymentRequestV2,
        wallet: StoredWallet,
        expectedIdentityAddress: String,
        expectedIdentityPublicKeyHex: String
    ): ValidatedPaymentRequestV2 {
        // A network mismatch is rejected before any signature or expiry check runs.
        if (request.network != coreNetwork(wallet)) {
            throw PaymentRequestV2RepositoryException(PaymentRequestV2RepositoryError.NetworkMismatch)
        }
        // Clamped to at least 1 so a zero or negative clock never reaches validation. The same
        // value is used for both validation and replay admission.
        val now = nowMillis().coerceAtLeast(1L)
        val validated = ValidatedPaymentRequestV2.validate(
            request = request,
            expectedIdentityAddress = expectedIdentityAddress,
            expectedIdentityPublicKeyHex = expectedIdentityPublicKeyHex,
            nowMs = now,
            crypto = NativePaymentRequestV2Crypto
        )
        // Root metadata is ensured only after validation passes, so a rejected request never
        // creates it. A request is recorded in the replay store only once it has been fully
        // validated.
        val root = ensureWalletRootMetadata(wallet)
        PaymentRequestReplayStore(database).admit(
            walletRootId = root.walletRootId,
            direction = PaymentRequestDirection.Inbound,
            validated = validated,
            now = now
        )
        return validated
    }

    private fun privateAddressPoolContext(): PrivateAddressPoolContext? {
        val wallet = privateAddressWalletIfEnabled() ?: return null
        // An empty normalized mnemonic is an error, not null. Null only means the feature is off,
        // the session is logged out, or no wallet is stored.
        if (normalizeMnemonic(wallet.mnemonic).isEmpty()) {
            throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.SeedUnavailable)
        }
        return PrivateAddressPoolContext(wallet, ensureWalletRootMetadata(wallet))
    }

    private fun communicationAddressPoolContext(): CommunicationAddressPoolContext? {
        val wallet = communicationAddressWalletIfEnabled() ?: return null
        if (normalizeMnemonic(wallet.mnemonic).isEmpty()) {
            throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.SeedUnavailable)
        }
        return CommunicationAddressPoolContext(wallet, ensureWalletRootMetadata(wallet))
    }

    /**
     * Unlike communicationAddressPoolContext, this never creates root metadata. It returns null
     * when none is stored, and it skips the mnemonic check.
     */
    private fun existingCommunicationAddressPoolContext(): CommunicationAddressPoolContext? {
        val wallet = communicationAddressWalletIfEnabled() ?: return null
        val root = store.loadWalletRootMetadata(wallet) ?: return null
        return CommunicationAddressPoolContext(wallet, root)
    }

    private suspend fun walletV2KnsSigningContext(
        selection: WalletKnsOwnerSelection
    ): WalletKnsSigningContext {
        if (store.isSessionLoggedOut()) {
            throw WalletKnsOperationException(WalletKnsOperationFailure.IdentityUnavailable)
        }
        val wallet = store.load()
            ?: throw WalletKnsOperationException(WalletKnsOperationFailure.IdentityUnavailable)
        return when (selection) {
            WalletKnsOwnerSelection.LegacyCompatibility -> {
                val legacyRoute = WalletAddressRouter(wallet).route(WalletAddressSurface.Kns)
                val owner = WalletKnsOwnerRouteSelector.select(
                    selection = selection,
                    config = walletV2Configuration,
                    legacyRoute = legacyRoute,
                    communicationRoute = { null }
                )
                // The legacy owner always uses sequence 0 and signs with the stored wallet's own
                // key pair.
                WalletKnsSigningContext(
                    owner = WalletKnsResolvedOwner(owner, sequence = 0),
                    natives = NativeWalletMaterial(
                        privateKeyHex = wallet.privateKeyHex,
                        publicKeyHex = wallet.publicKeyHex,
                        address = wallet.address
                    )
                )
            }
            WalletKnsOwnerSelection.CommunicationIdentity -> {
                // Only the exact strings "mainnet" and "testnet" map to a network. Any other
                // value, including a different case, is an invalid route.
                val network = when (wallet.network) {
                    "mainnet" -> CoreNetwork.Mainnet
                    "testnet" -> CoreNetwork.Testnet
                    else -> throw WalletKnsOperationException(WalletKnsOperationFailure.InvalidRoute)
                }
                if (!WalletKnsAvailability.isEnabled(walletV2Configuration, network)) {
                    throw WalletKnsOperationException(WalletKnsOperationFailure.FeatureDisabled)
                }
                // The existing context is used, so KNS signing never creates root metadata as a
                // side effect. A missing root surfaces as IdentityUnavailable.
                val context = existingCommunicationAddressPoolContext()
                    ?: throw WalletKnsOperationException(WalletKnsOperationFailure.IdentityUnavailable)
                val snapshot = walletAddressRegistry.communicationReceiveSnapshot(
                    walletRootId = context.root.walletRootId,
                    network = context.wallet.network,
                    activationTimeMs = nowMillis()
                ) ?: throw WalletKnsOperationException(WalletKnsOperationFailure.IdentityUnavailable)
                // A negative sequence is rejected before key material is derived or an owner is
                // selected.
                if (snapshot.state.sequence < 0) {
                    throw WalletKnsOperationException(WalletKnsOperationFailure.InvalidRoute)
                }
                val material = communicationIdentityMaterial(
                    record = snapshot.current,
                    context = context,
                    allowedStates = setOf("active", "used"),
                    expectsActiveIdentity = true
                )
                val activeRoute = communicationRoute(
                    WalletAddressSurface.Kns,
                    snapshot.current,
                    context
                ).first
                val owner = WalletKnsOwnerRouteSelector.selectCommunication(
                    config = walletV2Configuration,
                    route = { activeRoute }
                )
                WalletKnsSigningContext(
                    owner = WalletKnsResolvedOwner(owner, snapshot.state.sequence),
                    natives = material
                )
            }
        }
    }

}
