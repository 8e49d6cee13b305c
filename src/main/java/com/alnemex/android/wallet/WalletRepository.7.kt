package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.wallet.communication.WalletCommunicationAddressBranch
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeException
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeFailure
import com.alnemex.android.wallet.kns.WalletKnsAuthorizationLedger
import com.alnemex.android.wallet.kns.WalletKnsMediaAuthorizationLedger
import com.alnemex.android.wallet.kns.WalletKnsMediaAvailability
import com.alnemex.android.wallet.kns.WalletKnsMediaException
import com.alnemex.android.wallet.kns.WalletKnsMediaFailure
import com.alnemex.android.wallet.kns.WalletKnsMediaSigner
import com.alnemex.android.wallet.kns.WalletKnsMediaSigning
import com.alnemex.android.wallet.kns.WalletKnsOperationException
import com.alnemex.android.wallet.kns.WalletKnsOperationFailure
import com.alnemex.android.wallet.kns.WalletKnsOperationSigner
import com.alnemex.android.wallet.kns.WalletKnsOperationSigning
import com.alnemex.android.wallet.kns.WalletKnsOwnerSelection
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator
import com.alnemex.android.wallet.kns.WalletKnsResolvedOwner
import com.alnemex.android.wallet.kns.WalletKnsRouteValidator
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

class WalletRepository(
    private val context: Context,
    private val store: SecureWalletStore,
    private val repository: WalletRoomRepository,
    private val scope: CoroutineScope,
    private val appDispatcher: CoroutineDispatcher,
    private val startTransactionSendUseCase: StartTransactionSendUseCase,
) : WalletKnsRecoveryRouteValidator {
    private val kaspaAddressCodec = KaspaAddressCodec()
    private val walletV2Conversations = WalletV2ConversationCrypto()
    /**
     * Iteration works on a snapshot, so walking the clients does not conflict with clients added
     * or removed at the same time.
     */
    private val walletV2CommunicationDeliveryClients =
        CopyOnWriteArrayList<WalletV2CommunicationDeliveryClient>()
    private var communicationExternalAddressPoolContext: CommunicationAddressPoolContext? = null
    private var externalAddressPoolContext: ReceiveAddressPoolContext? = null
    private val autoDiscovery = WalletAutoDiscoveryCoordinator(
        store,
        repository,
        nodeClient,
        session,
        scope,
        appDispatcher,
        externalAddressPoolRevision,
    )
    /**
     * The clock is read through this function at each use, so every check takes the current time.
     */
    internal val nowMillis: () -> Long = System::currentTimeMillis
    private val walletAddressStateStore =
        AppDatabaseProvider.get(context, walletV2LocalAuthorization).walletAddressStateStore

    val walletAddressRegistry = WalletAddressRegistry(walletAddressStateStore)

    suspend fun walletV2CommunicationRoute(surface: WalletAddressSurface): WalletAddressRoute? {
        // Only the Identity context is supported. Other contexts throw, while null means there is
        // no pool context or no active identity record yet.
        if (surface.targetContext != WalletAddressContext.Identity) {
            throw WalletCommunicationRuntimeException(
                WalletCommunicationRuntimeFailure.UnsupportedSurface,
            )
        }
        val context = existingCommunicationAddressPoolContext() ?: return null
        val record = activeCommunicationIdentityRecord(context) ?: return null
        return communicationRoute(surface, record, context).first
    }

    internal suspend fun walletV2KnsResolvedOwner(
        selection: WalletKnsOwnerSelection,
    ): WalletKnsResolvedOwner = walletV2KnsSigningContext(selection).owner

    internal suspend fun walletV2KnsOperationSigner(
        selection: WalletKnsOwnerSelection,
        expectedOwner: WalletKnsResolvedOwner,
        authorizationLedger: WalletKnsAuthorizationLedger,
        feePolicy: NativeKaspaFeePolicy,
    ): WalletKnsOperationSigning {
        val signingContext = walletV2KnsSigningContext(selection)
        // The owner is resolved again and compared with the one the caller saw earlier, so a
        // wallet or identity change between the two steps fails with SignerStateChanged rather
        // than signing for a different owner.
        if (signingContext.owner != expectedOwner) {
            throw WalletKnsOperationException(
                WalletKnsOperationFailure.SignerStateChanged,
            )
        }
        return WalletKnsOperationSigner.native(
            owner = signingContext.owner.binding.route,
            materialSource = signingContext.material,
            ownerSequence = signingContext.owner.identitySequence,
            authorizationLedger = authorizationLedger,
            feePolicy = feePolicy,
        )
    }

    internal suspend fun walletV2KnsMediaGateEnabled(): Boolean {
        if (!WalletKnsMediaAvailability.isEnabled(walletV2Configuration)) return false
        // With no stored wallet the gate follows the configuration alone. With a stored wallet on
        // a network other than mainnet or testnet it is always off.
        val wallet = store.load() ?: return true
        val network = when (wallet.network) {
            "mainnet" -> CoreNetwork.Mainnet
            "testnet" -> CoreNetwork.Testnet
            else -> return false
        }
        return WalletKnsMediaAvailability.isEnabled(walletV2Configuration, network)
    }

    internal suspend fun walletV2KnsMediaResolvedOwner(): WalletKnsResolvedOwner =
        walletV2KnsMediaSigningContext().owner

    internal suspend fun walletV2KnsMediaSigner(
        expectedOwner: WalletKnsResolvedOwner,
        authorizationLedger: WalletKnsMediaAuthorizationLedger,
    ): WalletKnsMediaSigning {
        val signingContext = walletV2KnsMediaSigningContext()
        // Same re-check as the KNS operation signer: a changed owner since the caller resolved it
        // throws rather than returning a signer.
        if (signingContext.owner != expectedOwner) {
            throw WalletKnsMediaException(WalletKnsMediaFailure.SignerStateChanged)
        }
        return WalletKnsMediaSigner.native(
            owner = signingContext.owner.binding.route,
            materialSource = signingContext.material,
            ownerSequence = signingContext.owner.identitySequence,
            authorizationLedger = authorizationLedger,
        )
    }

    // The route must match a non-reserved identity address record of the current wallet.
    override suspend fun walletV2KnsRecoveryRouteBelongsToCurrentWallet(
        route: WalletAddressRoute,
        identitySequence: Long,
    ): Boolean {
        // A disabled foundation, a logged-out session or a negative sequence all answer false
        // before any store or registry read.
        if (!walletV2Configuration.foundationEnabled || store.isSessionLoggedOut()) return false
        if (identitySequence < 0) return false
        val wallet = store.load() ?: return false
        val metadata = store.loadWalletRootMetadata(wallet) ?: return false
        val wrapperNetwork = when (wallet.network) {
            "mainnet" -> CoreNetwork.Mainnet
            "testnet" -> CoreNetwork.Testnet
            else -> return false
        }
        // The route's network must equal the stored wallet's network, so a testnet route never
        // matches a mainnet wallet.
        if (route.network != wrapperNetwork || !WalletKnsRouteValidator.isCommunication(route)) {
            return false
        }
        val receiveSnapshot = walletAddressRegistry.communicationReceiveSnapshot(
            walletRootId = metadata.walletRootId,
            network = wallet.network,
            currentTimeMillis = nowMillis(),
        ) ?: return false
        // A sequence higher than the current communication receive state is rejected, so a route
        // can only refer to an identity index that the stored state has already reached.
        if (receiveSnapshot.state.sequence < identitySequence) return false

        val identityBranch = WalletCommunicationAddressBranch.Identity
        // Every field of the route has to match one record, including account, chain and index. A
        // record that only shares the address does not count.
        return walletAddressRegistry
            .listForBranch(
                walletRootId = metadata.walletRootId,
                account = identityBranch.account,
                chain = identityBranch.chain,
            )
            .any { record ->
                record.walletRootId == metadata.walletRootId &&
                    record.compartment == "identity" &&
                    record.role == identityBranch.role &&
                    record.state != "reserved" &&
                    record.address == route.address &&
                    record.publicKeyHex == route.publicKeyHex &&
                    record.network == wallet.network &&
                    record.account == route.account &&
                    record.chain == route.chain &&
                    record.addressIndex == route.index
            }
    }

}

data class BlockDagSnapshot(
    val network: String,
    val networkName: String,
    val blockCount: String,
    val headerCount: String,
    val difficulty: Double,
    val tipHashes: List<String>,
    val virtualParentHashes: List<String>,
    val pruningPointHash: String,
    val pastMedianTimeMillis: Long,
    val virtualDaaScore: String,
    val sink: String,
)

data class KaspaAccount(val publicKey: String, val xOnlyPublicKey: String, val address: String) {
    /**
     * Only the address is printed, so the public keys stay out of logs and string output.
     */
    override fun toString(): String = "KaspaAccount(address=$address)"
}

data class WalletPublicIdentity(
    val xOnlyPublicKey: String,
    val address: String,
    val compressedPublicKey: String? = null,
    val addressDerivationPath: String? = null,
)

data class WalletReceiveAddress(
    val address: String,
    val derivationIndex: Int,
    val compressedPublicKey: String? = null,
    val derivationPath: String? = null,
)

data class TransferRequest(
    val receiverAddress: String,
    val amountSompi: ULong,
    val fee: ULong = 0u,
    val password: String? = null,
)

data class PreparedTransferRequest(
    val receiverAddress: String,
    val amountSompi: ULong,
    val priority: KaspaFeePriority,
    val broadcastPolicy: KaspaBroadcastPolicy,
    val destinationVisualRowId: String = receiverAddress.rowId(),
    val scopedViewOnly: Boolean = false,
)

data class TransferEstimate(
    val feeSompi: ULong,
    val totalSompi: ULong,
    val massGrams: ULong,
    val utxoCount: Int,
    val changeSompi: ULong,
    val feeRateSatPerGram: Double,
    val tier: KaspaFeePriority = KaspaFeePriority.Standard,
    val transactionId: String? = null,
)

data class TransferSubmission(
    val transactionId: String?,
    val estimate: TransferEstimate,
    val reviewHash: String,
    val signedTransactionJson: String,
)

private data class ReceiveAddressPoolContext(
    val walletRootId: String,
    val network: String,
    val account: UInt,
    val poolSignature: String,
    val publicXOnlyPublicKeys: List<String>,
)

private data class CommunicationAddressPoolContext(
    val walletRootId: String,
    val network: String,
    val account: UInt,
    val chain: UInt,
    val publicXOnlyPublicKey: String,
)

internal data class CommunicationRestoreTransactions(
    val utxos: List<AddressUtxo>,
    val acceptedSendOutputCounts: Map<String, Int> = emptyMap(),
)

/**
 * The secret bytes are wrapped into a new private key on each call. By default any address
 * selector and receive usage are used.
 */
private fun WalletRoot.deriveReceiveRoute(
    network: CoreNetwork,
    account: UInt,
    chain: UInt,
    index: UInt,
    selector: NativeAddressSelector = NativeAddressSelector.ANY,
    usage: DeterministicRouteUsage = DeterministicRouteUsage.RECEIVE,
): NativeDeterministicDerivedRoute = deriveReceiveRoute(
    SanctumPrivateKey.fromBytes(secretBytes()),
    network,
    account,
    chain,
    index,
    selector,
    usage,
)

/**
 * ANY and PUBLIC_KEY both map to PUBKEY, and only PUBLIC_KEY_ECDSA yields the ECDSA type.
 */
private fun NativeAddressSelector.communicationAddressType(): KaspaAddressType = when (this) {
    NativeAddressSelector.ANY -> KaspaAddressType.PUBKEY
    NativeAddressSelector.PUBLIC_KEY -> KaspaAddressType.PUBKEY
    NativeAddressSelector.PUBLIC_KEY_ECDSA -> KaspaAddressType.PUBKEY_ECDSA
}

/**
 * An instance that is already a T is returned as is. Anything else is converted through the
 * mapper. Any failure becomes an IllegalStateException that names only the target type and the
 * error class, not the error message.
 */
private inline fun <reified T : Any> Object.requireDecodedPayload(): T = runCatching {
    when (this) {
        is T -> this
        else -> investigationObjectMapper.convertValue(this, T::class.java)
    }
}.getOrElse { error ->
    throw IllegalStateException(
        "payload_decode_failed:${T::class.java.simpleName}:${error::class.java.simpleName}",
    )
}

/**
 * Splits the fee into a fixed 1,000 sompi accumulator part and the rest as base fee. For example,
 * feeSompi 3,000 gives base 2,000 and accumulator 1,000. Network is always Mainnet, outputs are
 * always 2 and storage mass is 0.
 */
internal fun TransferEstimate.toKaspaFeeEstimate(): KaspaFeeEstimate = KaspaFeeEstimate(
    network = CoreNetwork.Mainnet,
    utxoInputs = utxoCount,
    outputCount = 2,
    transientMassGrams = massGrams,
    storageMassGrams = 0u,
    baseFeeSompi = feeSompi - 1_000u,
    accumulatorFeeSompi = 1_000u,
    estimatedFeeSompi = feeSompi,
)
