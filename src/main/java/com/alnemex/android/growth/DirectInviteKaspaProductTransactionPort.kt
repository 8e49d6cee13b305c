/*
 * Builds, signs, broadcasts and confirms a Kaspa transaction whose payload is exactly the caller's
 * outer wire bytes, and maps each outcome to a result type: retryable, insufficient funds,
 * security-terminal, ambiguous or success. prepare fetches the wallet's UTXOs, reserves inputs
 * through PendingMessageUtxoCache and signs over them. submit broadcasts the signed transaction,
 * and release hands back an unused reservation. confirm re-reads the transaction from the network
 * and checks it. The reservation made in prepare is the shared state: prepare's own terminal exit,
 * submit and release each end it with release or discard, except the ambiguous submit path, which
 * keeps it held.
 */
package com.alnemex.android.growth

import com.alnemex.android.chat.MessengerLiquidityGuard
import com.alnemex.android.chat.PendingMessageUtxoCache
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.protocol.Hex
import com.alnemex.android.wallet.FallbackKaspaUtxoSource
import com.alnemex.android.wallet.KaspaGrpcNodeClient
import com.alnemex.android.wallet.KaspaSubmitErrorClassifier
import com.alnemex.android.wallet.KaspaTransactionBroadcaster
import com.alnemex.android.wallet.KaspaTransactionIdCalculator
import com.alnemex.android.wallet.KaspaUtxoSource
import java.util.Locale

internal class DirectInviteKaspaProductTransactionPort(
    private val utxos: KaspaUtxoSource = FallbackKaspaUtxoSource(),
    private val broadcaster: KaspaTransactionBroadcaster = KaspaGrpcNodeClient(),
    private val rawTransactions: DirectInviteRecoveryV3RawTransactionClient =
        DirectInviteRecoveryV3RawTransactionClient(),
) : DirectInviteProductTransactionPort {

    override suspend fun prepare(
        wallet: StoredWallet,
        exactOuterWire: ByteArray,
    ): DirectInviteProductPrepareResult {
        // Rejects an empty payload or one larger than 131,072 bytes before any network work, as
        // terminal rather than retryable.
        if (exactOuterWire.isEmpty() || exactOuterWire.size > 131_072) {
            return DirectInviteProductPrepareResult.SecurityTerminal
        }
        // The wallet's own script is trimmed and lowercased so it compares with fetched UTXO
        // scripts. A derivation failure is terminal.
        val scriptHex = runCatching {
            NativeAlneMexCore.kaspaScriptPublicKeyHex(wallet.address)
        }.getOrNull()?.trim()?.lowercase(Locale.ROOT) ?: return DirectInviteProductPrepareResult.SecurityTerminal

        // Any fetch failure is retryable, since nothing has been reserved yet.
        val fetched = try {
            utxos.fetchUtxos(wallet.address)
        } catch (_: Throwable) {
            return DirectInviteProductPrepareResult.Retryable
        }
        // Keeps non-coinbase outputs locked to this wallet's script and dedupes them by
        // "txid:index" with the txid lowercased, so "AB12:0" and "ab12:0" count once.
        val spendable = fetched
            .filterNot { it.isCoinbase }
            .filter { it.scriptPublicKeyHex.trim().lowercase(Locale.ROOT) == scriptHex }
            .distinctBy { "${it.transactionIdHex.lowercase(Locale.ROOT)}:${it.index}" }
        if (!DirectInviteProductFundingPolicy.hasSpendable(spendable)) {
            return DirectInviteProductPrepareResult.InsufficientFunds
        }
        val preparation = try {
            // The cache reserves inputs and passes them to the lambda, which signs with the
            // payload as hex, fee multiplier 1.0, two change outputs and the legacy fee policy. It
            // returns the signed transaction paired with its model JSON.
            PendingMessageUtxoCache.prepareWithReservedInputs(scriptHex, spendable) { inputs ->
                val signed = NativeAlneMexCore.signContextualPayloadTransaction(
                    privateKeyHex = wallet.privateKeyHex,
                    senderAddress = wallet.address,
                    payloadHex = Hex.encode(exactOuterWire),
                    utxos = inputs,
                    feeMultiplier = 1.0,
                    changeOutputCount = 2,
                    feePolicy = NativeKaspaFeePolicy.legacy,
                )
                Pair(signed, signed.transactionModelJson)
            }
        } catch (error: Throwable) {
            // Only failures recognised as low balance become insufficient funds. Other failures
            // are retryable.
            return if (MessengerLiquidityGuard.isLowBalanceError(error) || spendable.isEmpty()) {
                DirectInviteProductPrepareResult.InsufficientFunds
            } else {
                DirectInviteProductPrepareResult.Retryable
            }
        }
        val signed = preparation.value
        // Uses the signer's id if present, otherwise computes it from the model JSON.
        val transactionId = signed.transactionIdHex
            ?: KaspaTransactionIdCalculator.transactionIdHexFromModelJson(signed.transactionModelJson)
        val normalizedTransactionId = transactionId?.trim()?.lowercase(Locale.ROOT)
        // The id must look like SHA-256 hex, and the signed payload must equal the wire bytes as
        // lowercase hex. On a mismatch the reservation is released so those inputs can be spent
        // again.
        if (normalizedTransactionId == null ||
            !DirectInviteRecoveryV3CompletionHashes.isSha256(normalizedTransactionId) ||
            signed.payloadHex.lowercase(Locale.ROOT) != Hex.encode(exactOuterWire)
        ) {
            PendingMessageUtxoCache.release(preparation.reservation)
            return DirectInviteProductPrepareResult.SecurityTerminal
        }
        return DirectInviteProductPrepareResult.Prepared(
            DirectInviteProductPreparedTransaction(
                transactionId = normalizedTransactionId,
                senderAddress = wallet.address,
                exactOuterWire = exactOuterWire,
                signedTransaction = signed,
                reservation = preparation.reservation,
            ),
        )
    }

    /**
     * A thrown error may still carry an accepted id. No id is ambiguous and keeps the reservation
     * held, a different id is terminal, and the matching id discards the reservation because its
     * inputs are now spent.
     */
    override suspend fun submit(
        prepared: DirectInviteProductPreparedTransaction,
    ): DirectInviteProductSubmitResult {
        val acceptedTransactionId = try {
            broadcaster.submitTransaction(prepared.signedTransaction)
                .trim()
                .lowercase(Locale.ROOT)
        } catch (error: Throwable) {
            val accepted = KaspaSubmitErrorClassifier.acceptedNetworkTxId(error)
            return if (accepted == null) {
                DirectInviteProductSubmitResult.Ambiguous
            } else if (accepted != prepared.transactionId) {
                DirectInviteProductSubmitResult.SecurityTerminal
            } else {
                PendingMessageUtxoCache.discard(prepared.reservation)
                DirectInviteProductSubmitResult.Accepted(accepted)
            }
        }
        // On a normal return, a different id releases the reservation and is terminal. The
        // matching id discards it.
        return if (acceptedTransactionId != prepared.transactionId) {
            PendingMessageUtxoCache.release(prepared.reservation)
            DirectInviteProductSubmitResult.SecurityTerminal
        } else {
            PendingMessageUtxoCache.discard(prepared.reservation)
            DirectInviteProductSubmitResult.Accepted(acceptedTransactionId)
        }
    }

    /**
     * Returns the reserved inputs to the cache for a prepared transaction that will not be
     * submitted.
     */
    override fun release(prepared: DirectInviteProductPreparedTransaction) {
        PendingMessageUtxoCache.release(prepared.reservation)
    }

    /**
     * Fetches the raw transaction by id and passes through retryable and terminal results.
     * transactionId is compared verbatim, so a differently cased id fails the check.
     */
    override suspend fun confirm(
        walletAddress: String,
        transactionId: String,
        exactOuterWire: ByteArray,
    ): DirectInviteProductConfirmationResult =
        when (val result = rawTransactions.fetch(transactionId)) {
            is DirectInviteRecoveryV3RawTransactionResult.Retryable ->
                DirectInviteProductConfirmationResult.Retryable
            is DirectInviteRecoveryV3RawTransactionResult.SecurityTerminal ->
                DirectInviteProductConfirmationResult.SecurityTerminal
            is DirectInviteRecoveryV3RawTransactionResult.Verified -> {
                val verified = result
                when {
                    verified.transaction.transactionId != transactionId ->
                        DirectInviteProductConfirmationResult.SecurityTerminal
                    !verified.transaction.payload.exactBytes().contentEquals(exactOuterWire) ->
                        DirectInviteProductConfirmationResult.SecurityTerminal
                    // An empty input list is rejected explicitly, because the `any` check below
                    // would pass on it.
                    verified.transaction.resolvedInputAddresses.isEmpty() ->
                        DirectInviteProductConfirmationResult.SecurityTerminal
                    verified.transaction.resolvedInputAddresses.any { it != walletAddress } ->
                        DirectInviteProductConfirmationResult.SecurityTerminal
                    else -> DirectInviteProductConfirmationResult.Verified
                }
            }
        }
}
