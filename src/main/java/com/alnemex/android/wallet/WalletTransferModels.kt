/*
 * Holds the value types that carry a wallet transfer from request through estimate to signed
 * submission, along with the chain, account and receive-address records around them. The private
 * helpers derive receive routes from a wallet root's secret, map address selectors to address
 * types and decode loosely typed payloads into a required type. toKaspaFeeEstimate turns a
 * transfer estimate into a KaspaFeeEstimate.
 */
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
     * Only the address is printed, so both public keys are left out of toString and out of any log
     * that prints the account.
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

/**
 * destinationVisualRowId is computed from receiverAddress only at construction, so copy with a new
 * receiverAddress keeps the old row id unless that is passed too.
 */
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

internal data class CommunicationRestoreTransactions(
    val utxos: List<AddressUtxo>,
    val acceptedSendOutputCounts: Map<String, Int> = emptyMap(),
)

/**
 * Builds a private key from the root's secret bytes and passes it, with the route coordinates, to
 * the key-taking deriveReceiveRoute. Callers that omit selector and usage get ANY and RECEIVE.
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
 * ANY falls back to the plain public-key type, so only PUBLIC_KEY_ECDSA yields an ECDSA address.
 * The when is exhaustive, so a new selector fails to compile until it is mapped here.
 */
private fun NativeAddressSelector.communicationAddressType(): KaspaAddressType = when (this) {
    NativeAddressSelector.ANY -> KaspaAddressType.PUBKEY
    NativeAddressSelector.PUBLIC_KEY -> KaspaAddressType.PUBKEY
    NativeAddressSelector.PUBLIC_KEY_ECDSA -> KaspaAddressType.PUBKEY_ECDSA
}

/**
 * Returns the receiver unchanged when it already is T, else converts it through
 * investigationObjectMapper. Any failure becomes an IllegalStateException whose message holds only
 * the two class names, for example
 * payload_decode_failed:TransferEstimate:IllegalArgumentException, and not the payload.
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
 * Always reports mainnet, two outputs and no storage mass. The fee is split into a fixed 1,000
 * sompi accumulator part and the rest as base fee, so a feeSompi of 3,000 gives base 2,000 and
 * accumulator 1,000, with estimatedFeeSompi still 3,000.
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
