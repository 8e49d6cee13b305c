/*
 * Turns outbox messages into signed Kaspa transactions, submits them, and retries until a node
 * accepts one or a terminal error ends the attempt. Each round of the retry loop gets a fee
 * multiplier from the escalation policy, prepares and signs through the preparer, and submits
 * through the broadcaster. Spend conflicts or orphans, missing messenger liquidity, and low-fee
 * rejections each loop back under their own counters. After a successful submit, the input
 * reservation is discarded and the new transaction's outputs are recorded in
 * PendingMessageUtxoCache. The callbacks then fire, and indexer acceptance is either checked in
 * place or deferred to the caller through a flag on the result.
 */
package com.alnemex.android.chat

import android.util.Log
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.wallet.AlneMexNodeGatewayClient
import com.alnemex.android.wallet.FallbackKaspaUtxoSource
import com.alnemex.android.wallet.KaspaAutomaticMempoolHintResolver
import com.alnemex.android.wallet.KaspaFeeEscalationPolicy
import com.alnemex.android.wallet.KaspaFeePolicyDecision
import com.alnemex.android.wallet.KaspaFeePolicyRuntimeSettings
import com.alnemex.android.wallet.KaspaFeePolicySettings
import com.alnemex.android.wallet.KaspaGrpcNodeClient
import com.alnemex.android.wallet.KaspaMempoolInfoSource
import com.alnemex.android.wallet.KaspaSubmitErrorClassifier
import com.alnemex.android.wallet.KaspaTransactionBroadcaster
import com.alnemex.android.wallet.KaspaTransactionIdCalculator
import com.alnemex.android.wallet.ToccataVGate
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.WalletCommunicationContextualTransactionSigner
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * mempoolInfoSource defaults to the broadcaster when that object also implements
 * KaspaMempoolInfoSource, and is otherwise null, which disables fetching mempool hints.
 * submissionStateChanged is called with true right before each submit and with false right after
 * it, whatever the outcome.
 */
class ContextualOutboxBroadcaster internal constructor(
    private val preparer: ContextualOutboxTransactionPreparer,
    private val broadcaster: KaspaTransactionBroadcaster,
    private val mempoolInfoSource: KaspaMempoolInfoSource? = broadcaster as? KaspaMempoolInfoSource,
    private val acceptanceVerifier: ContextualOutboxAcceptanceVerifier =
        IndexerContextualOutboxAcceptanceVerifier(),
    private val settingsProvider: () -> KaspaFeePolicySettings =
        { KaspaFeePolicyRuntimeSettings.current() },
    nodeGatewayClient: AlneMexNodeGatewayClient? = null,
    private val recentResponseAtMillisProvider: suspend (OutboxMessageEntity) -> Long = { message ->
        recentResponseAtFromDataSource(
            DelegatingAlneMexRecentResponseDataSource(
                primary = null,
                fallback = IndexerContextualOutboxRecentResponseProvider()
            )
        )(message)
    },
    private val expectedSenderAddressProvider: (suspend (OutboxMessageEntity) -> String?)? = null,
    private val communicationSignerProvider:
        suspend (
            OutboxMessageEntity,
            String
        ) -> WalletCommunicationContextualTransactionSigner? = { _, _ -> null },
    private val operationMayContinue: suspend (String) -> Unit = { },
    private val submissionStateChanged: (Boolean) -> Unit = { _ -> },
    private val chainRetryDelaysMillis: LongArray = defaultChainRetryDelaysMillis
) : ChatOutboxMessageBroadcaster {
    private companion object {
        const val modernAlneMexContextualPrefix = "ciph_msg:1:comm:kbr"
        const val contextualPayloadType = "kasia/contextual-v1"
        const val contextualControlPayloadType = "kasia/contextual-control-v1"
        const val feeLogTag = "AlneMexTxFee"
        /**
         * Five entries, so one call re-prepares after a spend conflict or orphan at most five
         * times, waiting 72 seconds in total.
         */
        val defaultChainRetryDelaysMillis = longArrayOf(2_000L, 5_000L, 10_000L, 20_000L, 35_000L)
        /**
         * Four entries, so a liquidity shortage is retried at most four times per call, waiting
         * 3.75 seconds in total.
         */
        val messengerLiquidityRetryDelaysMillis = longArrayOf(250L, 500L, 1_000L, 2_000L)

        /**
         * Splits sompi at 100,000,000 per KAS and pads the remainder to eight digits. For example,
         * 123456789 gives "1.23456789" and 5000 gives "0.00005000".
         */
        fun formatSompiAsKas(value: ULong): String {
            val whole = value / 100_000_000UL
            val fraction = (value % 100_000_000UL).toString().padStart(8, '0')
            return "$whole.$fraction"
        }
    }

    // One nodeClient serves as the UTXO source, the broadcaster and the mempool source. The signer
    // comes from walletRepository for the source address, and is null when the repository is null
    // or the message carries no communication identity.
    internal constructor(
        nodeClient: KaspaGrpcNodeClient = KaspaGrpcNodeClient(),
        recentResponseAtMillisProvider: suspend (OutboxMessageEntity) -> Long = { message ->
            recentResponseAtFromDataSource(
                DelegatingAlneMexRecentResponseDataSource(
                    primary = null,
                    fallback = IndexerContextualOutboxRecentResponseProvider()
                )
            )(message)
        },
        walletRepository: WalletRepository? = null,
        expectedSenderAddressProvider: (suspend (OutboxMessageEntity) -> String?)? = null,
        operationMayContinue: suspend (String) -> Unit = { },
        submissionStateChanged: (Boolean) -> Unit = { _ -> }
    ) : this(
        preparer = ContextualOutboxTransactionPreparer(
            utxoSource = FallbackKaspaUtxoSource(nodeClient)
        ),
        broadcaster = nodeClient,
        mempoolInfoSource = nodeClient,
        recentResponseAtMillisProvider = recentResponseAtMillisProvider,
        expectedSenderAddressProvider = expectedSenderAddressProvider,
        communicationSignerProvider = ContextualOutboxCommunicationSignerProvider(walletRepository),
        operationMayContinue = operationMayContinue,
        submissionStateChanged = submissionStateChanged
    )

    /**
     * Broadcasts [message] from [wallet] without a previously prepared transaction;
     * [onSubmittedTxId] receives the id of the submitted transaction.
     */
    override suspend fun broadcast(
        wallet: StoredWallet,
        message: OutboxMessageEntity,
        onSubmittedTxId: suspend (String) -> Unit
    ): ContextualOutboxBroadcastResult {
        // A null payloadForAttempt keeps the message's own payload, and no callback runs for the
        // signed transaction.
        return broadcastWithDurablePreparation(
            wallet = wallet,
            message = message,
            payloadForAttempt = null,
            onSubmittedSigned = { },
            onSubmittedTxId = onSubmittedTxId
        )
    }

    /**
     * Prepares, signs and submits [message] (with [payloadForAttempt] in place of its payload when
     * given). Spend conflicts and orphans are re-prepared on the chain retry schedule, missing
     * messenger liquidity on its own schedule, and low-fee rejections with an escalated fee. A
     * terminal failure after a submit was tried still hands the prepared id to [onSubmittedTxId].
     */
    private suspend fun broadcastWithDurablePreparation(
        wallet: StoredWallet,
        message: OutboxMessageEntity,
        payloadForAttempt: String?,
        onSubmittedSigned: suspend (PreparedContextualOutboxTransaction) -> Unit,
        onSubmittedTxId: suspend (String) -> Unit
    ): ContextualOutboxBroadcastResult {
        // The copy is only used for preparing; the returned result still reports the original
        // message.id.
        val attemptMessage = payloadForAttempt?.let { message.copy(payload = it) } ?: message
        // Settings and the mempool hint are read once per call, so changes made during the retries
        // do not affect this broadcast.
        val settings = settingsProvider().normalized
        val mempoolSize = mempoolSizeHint(settings, attemptMessage)
        // A timestamp of zero or below becomes null, so the fee policy treats it as having no
        // recent response.
        val recentResponseAtMillis = recentResponseAtMillisProvider(attemptMessage).takeIf { it > 0L }
        val senderAddress = expectedSenderAddressProvider?.invoke(attemptMessage) ?: wallet.address
        // Only messages that support a communication identity ask for a signer, and the provider
        // may still return null.
        val signer = if (attemptMessage.supportsCommunicationIdentity()) {
            communicationSignerProvider(attemptMessage, senderAddress)
        } else {
            null
        }
        val minimumFeeMultiplier = recipientOutboxMinimumFeeMultiplier(attemptMessage.payload)
        var feePolicy = ToccataVGate.resolve().nativePolicy
        // The chain and liquidity counters are never reset, so their limits apply to the whole
        // call, not to each round. Only retryAttempt raises the fee.
        var retryAttempt = 0
        var chainRetries = 0
        var liquidityRetries = 0
        while (true) {
            operationMayContinue("outbox_prepare")
            // Chain and liquidity retries leave retryAttempt unchanged, so they re-prepare with
            // the same multiplier; escalation is forced only after a low-fee retry.
            var decision = KaspaFeeEscalationPolicy.decision(
                settings = settings,
                mempoolSize = mempoolSize,
                retryAttempt = retryAttempt,
                forceEscalation = retryAttempt > 0,
                recentResponseAtMillis = recentResponseAtMillis
            )
            // The floor from the recipient's payload is applied on every round, including
            // escalated ones.
            if (minimumFeeMultiplier != null) decision = decision.withLowFeeMultiplierFloor(minimumFeeMultiplier)
            // The holder lets checkpointPreparedOutcome reach the prepared transaction once a
            // submit has been tried.
            val preparedRef = Ref.ObjectRef<PreparedContextualOutboxTransaction?>()
            val prepared = try {
                preparer.prepare(wallet, attemptMessage, signer, decision.feeMultiplier, feePolicy)
            } catch (e: Throwable) {
                // A low-balance error is not retried. Any other preparation failure propagates
                // without a checkpoint, because nothing was submitted yet.
                if (isRetryableMessengerLiquidityUnavailable(e) && liquidityRetries < messengerLiquidityRetryDelaysMillis.size) {
                    delay(messengerLiquidityRetryDelaysMillis[liquidityRetries++])
                    continue
                }
                throw e
            }
            preparedRef.element = prepared
            // The outer catch also covers cancellation raised by operationMayContinue before the
            // submit.
            val txId = try {
                operationMayContinue("outbox_submit")
                submissionStateChanged(true)
                try {
                    broadcaster.submitTransaction(prepared.signedTransaction)
                } catch (e: Throwable) {
                    // When the classifier can pull an accepted network transaction id from the
                    // error, that id counts as a successful submit. Otherwise the error is
                    // rethrown.
                    KaspaSubmitErrorClassifier.acceptedNetworkTxId(e) ?: throw e
                } finally {
                    submissionStateChanged(false)
                }
            } catch (e: Throwable) {
                // Cancellation skips every retry branch and goes straight to the checkpoint and
                // rethrow.
                if (e !is CancellationException) {
                    if (KaspaSubmitErrorClassifier.isSpendConflictOrOrphan(e) && chainRetries < chainRetryDelaysMillis.size) {
                        // Hands this attempt's reserved inputs back before waiting, so the next
                        // prepare can choose inputs again.
                        PendingMessageUtxoCache.release(prepared.inputReservation)
                        delay(chainRetryDelaysMillis[chainRetries++])
                        continue
                    }
                    // A low-fee retry has no delay. The higher retryAttempt makes the next
                    // decision escalate, up to maxAutoRetryAttempts extra rounds.
                    if (KaspaSubmitErrorClassifier.isLowFeeRejection(e) && settings.autoFeeEscalationRetryEnabled &&
                        retryAttempt < KaspaFeeEscalationPolicy.maxAutoRetryAttempts
                    ) {
                        PendingMessageUtxoCache.release(prepared.inputReservation)
                        feePolicy = ToccataVGate.refreshAfterLowFee().nativePolicy
                        retryAttempt += 1
                        continue
                    }
                }
                // Every terminal submit failure, cancellation included, gives the caller the
                // deterministic id when it can be computed, then rethrows the original error.
                checkpointPreparedOutcome(preparedRef, this, onSubmittedTxId, e)
                throw e
            }
            val normalizedTxId = txId.trim().lowercase()
            // On success the reservation is discarded rather than released, and the signed
            // transaction's outputs are recorded under the normalized id.
            PendingMessageUtxoCache.discard(prepared.inputReservation)
            PendingMessageUtxoCache.addFromTransaction(
                txId = normalizedTxId,
                transactionModelJson = prepared.signedTransaction.transactionModelJson,
                scriptPublicKeyHex = prepared.senderScriptPublicKeyHex
            )
            // Both callbacks run before acceptance verification, so the caller learns the id even
            // if verification then throws.
            onSubmittedSigned(prepared)
            onSubmittedTxId(normalizedTxId)
            val signed = prepared.signedTransaction
            Log.i(
                feeLogTag,
                "tx=$normalizedTxId; outboxId=${prepared.outboxMessageId}; fee=${formatSompiAsKas(signed.feeSompi)} KAS; " +
                    "multiplier=${decision.feeMultiplier}; reason=${decision.reason}"
            )
            // Verification in place happens only for contextual payload types without the modern
            // prefix. Modern-prefixed ones are deferred.
            val synchronous = requiresSynchronousAcceptanceVerification(attemptMessage)
            if (synchronous) {
                if (!verifyAccepted(normalizedTxId, prepared.senderAddress, attemptMessage)) {
                    throw IOException("Transaction $normalizedTxId was not seen by the indexer.")
                }
            } else {
                logIndexerAcceptanceDeferred(normalizedTxId, prepared, attemptMessage)
            }
            // requiresAcceptanceVerification is true only for contextual types that were not
            // verified here, which means the modern-prefixed payloads.
            return ContextualOutboxBroadcastResult(
                outboxMessageId = message.id,
                txId = normalizedTxId,
                utxoCount = prepared.utxoCount,
                feeSompi = signed.feeSompi,
                totalInputSompi = signed.totalInputSompi,
                outputAmountSompi = signed.outputAmountSompi,
                feeMultiplier = decision.feeMultiplier,
                requiresAcceptanceVerification = !synchronous &&
                    requiresIndexerAcceptanceVerification(attemptMessage.payloadType)
            )
        }
    }

    // Hands the prepared transaction id to the caller even after a failure; an error
    // while doing so is attached to the original failure instead of replacing it.
    private suspend fun checkpointPreparedOutcome(
        ref: Ref.ObjectRef<PreparedContextualOutboxTransaction?>,
        broadcaster: ContextualOutboxBroadcaster,
        onSubmittedTxId: suspend (String) -> Unit,
        e: Throwable
    ) {
        // Returns without calling back when nothing was prepared or no consistent id can be
        // derived.
        val preparedTxId = ref.element?.let { prepared ->
            with(broadcaster) { prepared.deterministicTransactionId() }
        } ?: return
        try {
            // Runs under NonCancellable so the id is handed over even while the surrounding
            // coroutine is being cancelled.
            withContext(NonCancellable) {
                onSubmittedTxId(preparedTxId)
            }
        } catch (checkpointError: Throwable) {
            e.addSuppressed(checkpointError)
        }
    }

    // A null or wrongly sized id throws instead of returning false. Only the length is checked
    // here, not the hex characters.
    @Throws(IOException::class)
    private suspend fun verifyAccepted(
        txId: String?,
        senderAddress: String,
        message: OutboxMessageEntity
    ): Boolean {
        val normalizedTxId = txId.orEmpty().trim().lowercase()
        if (normalizedTxId.length != 64) {
            throw IOException("Kaspa node returned an invalid transaction id.")
        }
        return acceptanceVerifier.verifyAccepted(
            normalizedTxId,
            senderAddress,
            message
        )
    }

    // Id computed from the signed transaction model; null when it is malformed or
    // disagrees with the id reported by the signer.
    private fun PreparedContextualOutboxTransaction.deterministicTransactionId(): String? {
        val calculated = KaspaTransactionIdCalculator
            .transactionIdHexFromModelJson(signedTransaction.transactionModelJson)
            ?.trim()
            ?.lowercase()
            ?: return null
        // Rejects anything that is not exactly 64 lowercase hex characters. Uppercase input has
        // already been lowercased above.
        if (!isCanonicalTransactionId(calculated)) {
            return null
        }
        val signerId = signedTransaction.transactionIdHex
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() }
        // An empty id from the signer counts as absent, so the calculated id is used alone.
        if (signerId != null && signerId != calculated) {
            return null
        }
        return calculated
    }

    private fun isCanonicalTransactionId(value: String): Boolean {
        return value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }
    }

    // A non-finite floor, or one below 1.0, becomes 1.0, and a floor at or below the current
    // multiplier leaves the decision unchanged. For example, multiplier 1.2 with floor 1.5 and
    // reason "base" gives 1.5 with "low_fee_required". With reason "mempool" it gives
    // "mempool+low_fee_required".
    private fun KaspaFeePolicyDecision.withLowFeeMultiplierFloor(
        floor: Double
    ): KaspaFeePolicyDecision {
        val safeFloor = floor
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(1.0)
            ?: 1.0
        if (safeFloor <= feeMultiplier) {
            return this
        }
        return copy(
            feeMultiplier = safeFloor,
            reason = if (reason.isBlank() || reason == "base") {
                "low_fee_required"
            } else {
                "$reason+low_fee_required"
            }
        )
    }

    // Both checks must hold: one of the two contextual payload types, and a payload that starts
    // with the modern prefix after leading whitespace, compared case-insensitively.
    private fun OutboxMessageEntity.isModernAlneMexContextualPayload(): Boolean {
        return (payloadType == "kasia/contextual-v1" ||
            payloadType == "kasia/contextual-control-v1") &&
            payload.trimStart().startsWith(
                prefix = "ciph_msg:1:comm:kbr",
                ignoreCase = true
            )
    }

    // Logs only for ids of 64 characters on contextual payload types. Other messages are deferred
    // silently.
    private fun logIndexerAcceptanceDeferred(
        txId: String?,
        prepared: PreparedContextualOutboxTransaction,
        message: OutboxMessageEntity
    ) {
        val normalizedTxId = txId.orEmpty().trim().lowercase()
        if (normalizedTxId.length != 64 || !shouldLogDeferredIndexerAcceptance(message.payloadType)) {
            return
        }
        Log.i(
            "AlneMexTxFee",
            "tx=$normalizedTxId; outboxId=${prepared.outboxMessageId}; " +
                "indexerAcceptance=deferred; payloadType=${message.payloadType}"
        )
    }

    private fun shouldLogDeferredIndexerAcceptance(payloadType: String?): Boolean {
        return payloadType == "kasia/contextual-v1" ||
            payloadType == "kasia/contextual-control-v1"
    }

    // Walks the error and its whole cause chain, and matches only IllegalArgumentException
    // instances whose message contains the marker text, ignoring case.
    private fun isMessengerLiquidityUnavailable(error: Throwable): Boolean {
        return generateSequence(error) { it.cause }
            .filterIsInstance<IllegalArgumentException>()
            .any { it.message?.contains("Messenger-Liquiditaet", ignoreCase = true) == true }
    }

    // A low-balance error that also carries the marker is treated as final, not retried.
    private fun isRetryableMessengerLiquidityUnavailable(error: Throwable): Boolean {
        return isMessengerLiquidityUnavailable(error) &&
            !MessengerLiquidityGuard.isLowBalanceError(error)
    }

    private fun requiresIndexerAcceptanceVerification(payloadType: String?): Boolean = when (payloadType) {
        "kasia/contextual-v1" -> true
        "kasia/contextual-control-v1" -> true
        else -> false
    }

    // For example, contextual-v1 without the prefix returns true, contextual-v1 with the prefix
    // returns false, and any other type returns false.
    private fun requiresSynchronousAcceptanceVerification(message: OutboxMessageEntity): Boolean {
        return requiresIndexerAcceptanceVerification(message.payloadType) &&
            !message.isModernAlneMexContextualPayload()
    }

    // Returns null when adaptive fees are off and the proactive boost is zero or less. A cached
    // size is preferred to any fetch. Contextual messages without the modern prefix never fetch.
    // Other messages fetch when a source exists and store the result in the shared runtime
    // settings.
    private suspend fun mempoolSizeHint(
        settings: KaspaFeePolicySettings,
        message: OutboxMessageEntity
    ): Long? {
        if (!settings.adaptiveFeeEnabled && settings.proactiveFeeBoostPercentage <= 0) {
            return null
        }
        KaspaFeePolicyRuntimeSettings.cachedMempoolSize()?.let { return it }
        if (message.payloadType == "kasia/contextual-v1" ||
            message.payloadType == "kasia/contextual-control-v1"
        ) {
            if (message.isModernAlneMexContextualPayload()) {
                val source = mempoolInfoSource ?: return null
                val mempoolSize = KaspaAutomaticMempoolHintResolver.fetchOptional(source) ?: return null
                KaspaFeePolicyRuntimeSettings.updateMempoolSize(mempoolSize)
                return mempoolSize
            }
            return null
        }
        val source = mempoolInfoSource ?: return null
        val mempoolSize = KaspaAutomaticMempoolHintResolver.fetchOptional(source) ?: return null
        KaspaFeePolicyRuntimeSettings.updateMempoolSize(mempoolSize)
        return mempoolSize
    }
}
