package com.alnemex.android.chat

import android.util.Log
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.wallet.KaspaAutomaticMempoolHintResolver
import com.alnemex.android.wallet.KaspaFeePolicyDecision
import com.alnemex.android.wallet.KaspaFeePolicyRuntimeSettings
import com.alnemex.android.wallet.KaspaFeePolicySettings
import com.alnemex.android.wallet.KaspaMempoolInfoSource
import com.alnemex.android.wallet.KaspaTransactionIdCalculator
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ContextualOutboxBroadcaster(
    private val mempoolInfoSource: KaspaMempoolInfoSource?,
    private val acceptanceVerifier: ContextualOutboxAcceptanceVerifier
) {

    // Hands the prepared transaction id to the caller even after a failure; an error
    // while doing so is attached to the original failure instead of replacing it.
    private suspend fun checkpointPreparedOutcome(
        ref: Ref.ObjectRef<PreparedContextualOutboxTransaction?>,
        broadcaster: ContextualOutboxBroadcaster,
        onSubmittedTxId: suspend (String) -> Unit,
        e: Throwable
    ) {
        // Nothing is reported when no transaction was prepared or its id cannot be derived.
        val preparedTxId = ref.element?.let { prepared ->
            with(broadcaster) { prepared.deterministicTransactionId() }
        } ?: return
        try {
            // NonCancellable lets the callback run even when the failure is a cancellation.
            withContext(NonCancellable) {
                onSubmittedTxId(preparedTxId)
            }
        } catch (checkpointError: Throwable) {
            e.addSuppressed(checkpointError)
        }
    }

    @Throws(IOException::class)
    private suspend fun verifyAccepted(
        txId: String?,
        senderAddress: String,
        message: OutboxMessageEntity
    ): Boolean {
        val normalizedTxId = txId.orEmpty().trim().lowercase()
        // Only the length is checked here, not the hex characters.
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
        // Lowercasing runs first, so this demands exactly 64 lowercase hex characters.
        if (!isCanonicalTransactionId(calculated)) {
            return null
        }
        val signerId = signedTransaction.transactionIdHex
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() }
        // A missing or blank signer id is accepted; only a differing one rejects the calculated
        // id.
        if (signerId != null && signerId != calculated) {
            return null
        }
        return calculated
    }

    private fun isCanonicalTransactionId(value: String): Boolean {
        return value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }
    }

    private fun KaspaFeePolicyDecision.withLowFeeMultiplierFloor(
        floor: Double
    ): KaspaFeePolicyDecision {
        // A NaN or infinite floor falls back to 1.0, and a floor below 1.0 is raised to 1.0.
        val safeFloor = floor
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(1.0)
            ?: 1.0
        // This only ever raises the multiplier. For example, floor 1.5 over multiplier 1.2 gives
        // 1.5, and reason "base" becomes "low_fee_required" while "adaptive" becomes
        // "adaptive+low_fee_required".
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

    private fun OutboxMessageEntity.isModernAlneMexContextualPayload(): Boolean {
        return (payloadType == "kasia/contextual-v1" ||
            payloadType == "kasia/contextual-control-v1") &&
            payload.trimStart().startsWith(
                prefix = "ciph_msg:1:comm:kbr",
                ignoreCase = true
            )
    }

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

    private fun isMessengerLiquidityUnavailable(error: Throwable): Boolean {
        // This walks the whole cause chain, but only IllegalArgumentException messages are
        // matched, ignoring case.
        return generateSequence(error) { it.cause }
            .filterIsInstance<IllegalArgumentException>()
            .any { it.message?.contains("Messenger-Liquiditaet", ignoreCase = true) == true }
    }

    private fun isRetryableMessengerLiquidityUnavailable(error: Throwable): Boolean {
        // Low-balance errors are excluded, so they are not retried on the liquidity schedule.
        return isMessengerLiquidityUnavailable(error) &&
            !MessengerLiquidityGuard.isLowBalanceError(error)
    }

    private fun requiresIndexerAcceptanceVerification(payloadType: String?): Boolean = when (payloadType) {
        "kasia/contextual-v1" -> true
        "kasia/contextual-control-v1" -> true
        else -> false
    }

    private fun requiresSynchronousAcceptanceVerification(message: OutboxMessageEntity): Boolean {
        // Modern contextual payloads skip synchronous verification; their indexer acceptance is
        // only logged as deferred.
        return requiresIndexerAcceptanceVerification(message.payloadType) &&
            !message.isModernAlneMexContextualPayload()
    }

    private suspend fun mempoolSizeHint(
        settings: KaspaFeePolicySettings,
        message: OutboxMessageEntity
    ): Long? {
        // With neither adaptive fees nor a proactive boost, no hint is needed, so no fetch
        // happens.
        if (!settings.adaptiveFeeEnabled && settings.proactiveFeeBoostPercentage <= 0) {
            return null
        }
        // A cached size is returned before any fetch.
        KaspaFeePolicyRuntimeSettings.cachedMempoolSize()?.let { return it }
        if (message.payloadType == "kasia/contextual-v1" ||
            message.payloadType == "kasia/contextual-control-v1"
        ) {
            // Non-modern contextual payloads never fetch and get no hint.
            if (message.isModernAlneMexContextualPayload()) {
                val source = mempoolInfoSource ?: return null
                val mempoolSize = KaspaAutomaticMempoolHintResolver.fetchOptional(source) ?: return null
                // A fetched size fills the cache for later calls.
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

    private companion object {
        val defaultChainRetryDelaysMillis = longArrayOf(650L, 1_700L)
        val messengerLiquidityRetryDelaysMillis = longArrayOf(6_000L, 12_000L)

        fun formatSompiAsKas(value: ULong): String {
            // Whole KAS, then the remainder padded to eight digits, e.g. 150_000_000 sompi gives
            // "1.50000000" and 5 sompi gives "0.00000005".
            return "${value / 100_000_000uL}.${(value % 100_000_000uL).toString().padStart(8, '0')}"
        }
    }
}
