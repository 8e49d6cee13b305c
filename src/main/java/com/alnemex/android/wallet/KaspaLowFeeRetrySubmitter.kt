/*
 * Runs build and submit in a loop, giving each rebuild a larger multiplier and a refreshed native
 * policy. A network-accepted error returns as success. Only low-fee rejections are retried, when
 * escalation is enabled, for at most five submissions.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.core.NativeSignedContextualMessageTransaction

/**
 * Builds and broadcasts a transaction, rebuilding it with a higher fee multiplier after low-fee rejections.
 */
object KaspaLowFeeRetrySubmitter {
    suspend fun <Context> submit(
        broadcaster: KaspaTransactionBroadcaster,
        settings: KaspaFeePolicySettings = KaspaFeePolicyRuntimeSettings.current().normalized,
        build: (kotlin.Double, NativeKaspaFeePolicy) -> Pair<NativeSignedContextualMessageTransaction, Context>,
    ): KaspaFeeRetrySubmission<Context> {
        var nativePolicy = ToccataVGate.resolve().nativePolicy
        // Floor for every attempt, so even the first build uses a multiplier of at least 1.1.
        var retryFeeMultiplier = 1.1
        var attempt = 0
        while (true) {
            val feeMultiplier = maxOf(
                KaspaFeeEscalationPolicy.decision(
                    settings = settings,
                    mempoolSize = null,
                    retryAttempt = attempt,
                    forceEscalation = attempt > 0,
                ).feeMultiplier,
                retryFeeMultiplier,
            )
            // build receives the chosen multiplier and policy and returns the signed transaction
            // plus a caller context that is handed back on success.
            val (signed, context) = build(feeMultiplier, nativePolicy)
            val submitError: Throwable = runCatching {
                broadcaster.submitTransaction(signed)
            }.fold(
                onSuccess = { txId ->
                    return KaspaFeeRetrySubmission(
                        txId = txId,
                        context = context,
                        feeMultiplier = feeMultiplier,
                    )
                },
                onFailure = { it },
            )
            KaspaSubmitErrorClassifier.acceptedNetworkTxId(submitError)?.let { txId ->
                return KaspaFeeRetrySubmission(
                    txId = txId,
                    context = context,
                    feeMultiplier = feeMultiplier,
                )
            }
            // attempt counts from 0 to 4, so this check allows four rebuilds after the first
            // submission.
            val shouldRetry = settings.autoFeeEscalationRetryEnabled &&
                KaspaSubmitErrorClassifier.isLowFeeRejection(submitError) &&
                attempt < 4
            if (
                !shouldRetry
            ) {
                throw submitError
            }
            nativePolicy = ToccataVGate.refreshAfterLowFee().nativePolicy
            // The multiplier the rejection itself implies, given the tried multiplier and the
            // settings cap; null is treated as 1.0 below.
            val commitAmountRequired = KaspaSubmitErrorClassifier.lowFeeRetryMultiplierFloor(
                submitError,
                feeMultiplier,
                settings.adaptiveFeeMaxMultiplier,
            )
            // Never decreases: with 1.1 stored and a floor of 1.4, the next attempt uses at least
            // 1.4, and also at least the escalated value.
            retryFeeMultiplier = maxOf(
                retryFeeMultiplier,
                commitAmountRequired ?: 1.0,
                KaspaFeeEscalationPolicy.nextEscalatedMultiplier(
                    currentMultiplier = feeMultiplier,
                    retryAttempt = attempt + 1,
                    maxFeeMultiplier = settings.adaptiveFeeMaxMultiplier,
                ),
            )
            attempt += 1
        }
    }
}
