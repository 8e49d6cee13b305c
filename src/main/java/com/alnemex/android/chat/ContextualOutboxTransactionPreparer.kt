package com.alnemex.android.chat

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.protocol.Hex
import com.alnemex.android.wallet.FallbackKaspaUtxoSource
import com.alnemex.android.wallet.KaspaUtxoSource
import com.alnemex.android.wallet.communication.WalletCommunicationContextualTransactionSigner
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeException
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeFailure
import java.util.Locale

class ContextualOutboxTransactionPreparer(
    private val utxoSource: KaspaUtxoSource = FallbackKaspaUtxoSource(),
) {
    suspend fun prepare(
        wallet: StoredWallet,
        message: OutboxMessageEntity,
        communicationSigner: WalletCommunicationContextualTransactionSigner? = null,
        feeMultiplier: Double = 1.0,
        feePolicy: NativeKaspaFeePolicy = NativeKaspaFeePolicy.legacy,
    ): PreparedContextualOutboxTransaction {
        // Only these five payload types are accepted; the when below relies on this check.
        require(message.payloadType in supportedPayloadTypes) {
            "Nur Kasia Chat-, Payment- und Handshake-Outbox-Payloads koennen vorbereitet werden."
        }
        require(message.payload.isNotBlank()) { "Outbox-Payload fehlt." }
        // The communication signer is dropped for messages without communication identity support,
        // and signing then falls back to the wallet key.
        val signer = communicationSigner?.takeIf {
            message.supportsCommunicationIdentity()
        }
        if (signer != null) {
            // The message lambda runs only on a mismatch, and it throws DerivationMismatch itself.
            // The caller therefore sees that failure rather than an IllegalArgumentException.
            require(signer.route.network.wireName == wallet.network) {
                throw WalletCommunicationRuntimeException(
                    WalletCommunicationRuntimeFailure.DerivationMismatch,
                )
            }
        }

        // The source follows the signer route when there is one. The derived script key also keys
        // every pending-cache lookup below.
        val sourceAddress = signer?.route?.address ?: wallet.address
        val scriptPublicKeyHex = NativeAlneMexCore.kaspaScriptPublicKeyHex(sourceAddress)
        val recipientPayload = message.recipientOutboxPayloadOrNull()
        val exactSweepBinding = recipientPayload?.exactSweepBinding

        val liquidityLane = message.modernAlneMexLiquidityLane()
        val pendingUtxos = PendingMessageUtxoCache.list(scriptPublicKeyHex)
        val reservedBalance = PendingMessageUtxoCache.availableSompi(scriptPublicKeyHex) { availableUtxos ->
            availableUtxos.selectMessengerLiquidityLaneUtxos(
                liquidityLane,
                liquidityLane != MessengerLiquidityLane.InboundReply,
            )
        }
        // Enough pending messenger liquidity in this lane: the node snapshot is skipped.
        val canUseFreshMessengerBalance =
            exactSweepBinding == null &&
                message.supportsCommunicationIdentity() &&
                MessengerLiquidityGuard.hasSpendableBalance(reservedBalance)
        val utxos = if (canUseFreshMessengerBalance) {
            emptyList()
        } else try {
            utxoSource.fetchUtxos(sourceAddress)
        } catch (expected: Throwable) {
            // A failed node fetch is retryable only for sweeps; other callers get the original
            // error.
            if (exactSweepBinding != null) {
                throw ChatPaymentSweepRetryException(
                    "outbox_node_snapshot_fetch_failed",
                    expected,
                )
            }
            throw expected
        }
        // A sweep aborts if any snapshot input is already reserved. Otherwise only confirmed
        // outputs (nonzero DAA score) are candidates, unconfirmed ones are passed as blocked, and
        // duplicates by lowercase txid:index and coinbase outputs are removed.
        val spentSnapshotUtxos = if (exactSweepBinding != null) {
            utxos.ensureNoActiveSweepInputReservations(
                PendingMessageUtxoCache.reservedOutpointKeys(),
            )
            utxos.buildSweepLiquidityCandidates(pendingUtxos)
        } else {
            utxos.filter { utxo -> utxo.blockDaaScore != 0uL }
                .buildMessengerLiquidityCandidates(
                    blockedImmatureUtxos = utxos.filter { utxo -> utxo.blockDaaScore == 0uL },
                    reservedUtxos = pendingUtxos,
                )
                .distinctBy { utxo -> "${utxo.transactionIdHex.lowercase(Locale.ROOT)}:${utxo.index}" }
                .filterNot(NativeKaspaUtxo::isCoinbase)
        }

        // Modern contextual payloads also need enough balance in their own liquidity lane, not
        // just any spendable UTXO.
        if (message.isModernAlneMexContextualPayload()) {
            val spendableBalance = spentSnapshotUtxos
                .selectMessengerLiquidityLaneUtxos(
                    liquidityLane,
                    liquidityLane != MessengerLiquidityLane.InboundReply,
                )
                .sumOf { utxo -> utxo.amountSompi }
            require(MessengerLiquidityGuard.hasSpendableBalance(spendableBalance)) {
                "Messenger-Liquiditaet zu niedrig. Bitte lade mehr als 0,1 KAS auf, damit AlneMex Nachrichten senden kann."
            }
        }

        // An empty sweep snapshot is retryable, so it is checked before the generic non-empty
        // requirement.
        if (spentSnapshotUtxos.isEmpty() && exactSweepBinding != null) {
            throw ChatPaymentSweepRetryException("outbox_node_snapshot_empty")
        }
        require(spentSnapshotUtxos.isNotEmpty()) {
            "Keine spendierbaren UTXOs gefunden. Bitte kurz warten und erneut senden."
        }

        val preparation = try {
            PendingMessageUtxoCache.prepareWithReservedInputs(
                address = scriptPublicKeyHex,
                retrievedUtxos = spentSnapshotUtxos,
                inputSelector = { availableUtxos ->
                    availableUtxos.selectMessengerLiquidityLaneUtxos(
                        liquidityLane,
                        liquidityLane != MessengerLiquidityLane.InboundReply,
                    )
                },
            ) { availableUtxos ->
                val preparedUtxoCount = MessagingLiquidityRuntimeSettings.current().preparedUtxoCount
                // Every non-sweep result is marked as representing a change outpoint. Sweep
                // results are left unmarked because the invariant check requires no change output.
                val transaction = when (message.payloadType) {
                    contextualPayloadType,
                    contextualControlPayloadType -> {
                        val payloadHex = Hex.encode(message.payload.toByteArray(Charsets.UTF_8))
                        // With no signer, the wallet key and wallet address are used, which
                        // matches sourceAddress in that case.
                        signer?.signContextualPayloadTransaction(
                            payloadHex = payloadHex,
                            retrievedUtxos = availableUtxos,
                            feeMultiplier = feeMultiplier,
                            preparedOutputCount = preparedUtxoCount,
                            feePolicy = feePolicy,
                        ) ?: NativeAlneMexCore.signContextualPayloadTransaction(
                            privateKeyHex = wallet.privateKeyHex,
                            sourceAddress = wallet.address,
                            payloadHex = payloadHex,
                            retrievedUtxos = availableUtxos,
                            feeMultiplier = feeMultiplier,
                            preparedOutputCount = preparedUtxoCount,
                            feePolicy = feePolicy,
                        )
                    }

                    "kasia/handshake-v1",
                    "kasia/contextual-compatible-v1",
                    "kasia/payment-v1" -> {
                        val payload = requireNotNull(recipientPayload)
                        val payloadHex = payload.transportPayloadHex
                            ?: payload.transportPayload.toByteArray(Charsets.UTF_8).let(Hex::encode)
                        // Without an explicit recipient, compatible payloads are sent to the
                        // wallet's own address and the others to the peer.
                        val recipientAddress = payload.recipientAddress
                            ?: when (message.payloadType) {
                                "kasia/contextual-compatible-v1" -> wallet.address
                                else -> message.peerAddress
                            }
                        // The fee multiplier is never below the payload's minimum. For example, a
                        // caller value of 1.0 with a minimum of 1.5 signs at 1.5.
                        val requestedFeeMultiplier = maxOf(
                            feeMultiplier,
                            payload.minimumFeeMultiplier ?: feeMultiplier,
                        )
                        if (exactSweepBinding != null) {
                            val sweepUtxos = availableUtxos.canonicalExactSweepUtxos()
                            // A sweep may only spend the exact input set it was bound to. If
                            // canonicalisation drops any input, or the fingerprint differs from
                            // the binding, the send is reported as retryable instead of being
                            // signed over different coins.
                            if (
                                sweepUtxos.size != availableUtxos.size ||
                                sweepUtxos.exactSweepInputFingerprint() != exactSweepBinding.inputFingerprint
                            ) {
                                throw ChatPaymentSweepRetryException("outbox_input_snapshot_changed")
                            }
                            // A recipient address rejected by script derivation is a contract
                            // failure, not a retry.
                            val recipientScriptPublicKeyHex = try {
                                NativeAlneMexCore.kaspaScriptPublicKeyHex(recipientAddress)
                            } catch (expected: Throwable) {
                                throw ChatPaymentSweepContractException(
                                    "outbox_exact_recipient_script_rejected",
                                    expected,
                                )
                            }
                            val result = try {
                                NativeAlneMexCore.signExactRecipientPayloadSweep(
                                    privateKeyHex = wallet.privateKeyHex,
                                    sourceAddress = wallet.address,
                                    recipientAddress = recipientAddress,
                                    recipientAmountSompi = payload.recipientAmountSompi,
                                    payloadHex = payloadHex,
                                    retrievedUtxos = sweepUtxos,
                                    feeMultiplier = requestedFeeMultiplier,
                                    feePolicy = feePolicy,
                                )
                            } catch (expected: Throwable) {
                                throw ChatPaymentSweepContractException(
                                    "outbox_exact_sign_rejected",
                                    expected,
                                )
                            }
                            // The signed sweep must reproduce the bound totals exactly: same input
                            // total and fee, a fee above zero and below the input total, no change
                            // output, and the recipient receiving everything but the fee. For
                            // example, 1000 sompi in with a fee of 20 requires a recipient amount
                            // of exactly 980.
                            if (
                                result.totalInputSompi != exactSweepBinding.totalInputSompi ||
                                result.feeSompi != exactSweepBinding.feeSompi ||
                                result.feeSompi == 0uL ||
                                result.feeSompi >= result.totalInputSompi ||
                                result.outputAmountSompi != 0uL ||
                                result.totalInputSompi - result.feeSompi != payload.recipientAmountSompi ||
                                !result.exactSweepTransactionContractMatches(
                                    inputUtxos = sweepUtxos,
                                    recipientAmountSompi = payload.recipientAmountSompi,
                                    recipientScriptPublicKeyHex = recipientScriptPublicKeyHex,
                                    payloadHex = payloadHex,
                                )
                            ) {
                                throw ChatPaymentSweepContractException("outbox_exact_sign_invariant")
                            }
                            result
                        } else {
                            // A change-output count carried in the payload takes precedence over
                            // the runtime setting.
                            NativeAlneMexCore.signRecipientPayloadTransaction(
                                privateKeyHex = wallet.privateKeyHex,
                                sourceAddress = wallet.address,
                                recipientAddress = recipientAddress,
                                recipientAmountSompi = payload.recipientAmountSompi,
                                payloadHex = payloadHex,
                                retrievedUtxos = availableUtxos,
                                feeMultiplier = requestedFeeMultiplier,
                                preparedOutputCount = payload.changeOutputCount ?: preparedUtxoCount,
                                feePolicy = feePolicy,
                            )
                        }
                    }

                    else -> error("Unsupported outbox payload type.")
                }.let { signed ->
                    if (exactSweepBinding == null) signed.copy(representsChangeOutpoint = true) else signed
                }
                transaction to transaction.transactionModelJson
            }
        } catch (expected: IllegalArgumentException) {
            // For a sweep, a reservation failure from the cache ("Keine freie
            // Messenger-Liquiditaet") means another send took the inputs first, so it becomes a
            // retry. The sweep's own retry and contract exceptions, and all non-sweep failures,
            // are rethrown unchanged.
            if (
                exactSweepBinding != null &&
                expected !is ChatPaymentSweepRetryException &&
                expected !is ChatPaymentSweepContractException &&
                expected.message?.contains(
                    "Keine freie Messenger-Liquiditaet",
                    ignoreCase = true,
                ) == true
            ) {
                throw ChatPaymentSweepRetryException(
                    "outbox_active_input_reservation_race",
                    expected,
                )
            }
            throw expected
        }

        return PreparedContextualOutboxTransaction(
            messageId = message.id,
            signedTransaction = preparation.value,
            selectedInputCount = preparation.selectedInputCount,
            sourceAddress = sourceAddress,
            scriptPublicKeyHex = scriptPublicKeyHex,
            reservation = preparation.reservation,
        )
    }

    private companion object {
        const val contextualPayloadType = "kasia/contextual-v1"
        const val contextualControlPayloadType = "kasia/contextual-control-v1"
        private val supportedPayloadTypes = setOf(
            contextualPayloadType,
            contextualControlPayloadType,
            "kasia/contextual-compatible-v1",
            "kasia/payment-v1",
            "kasia/handshake-v1",
        )
    }
}
