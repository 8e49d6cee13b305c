/*
 * Submits a signed transaction through the node client and loops until a transaction id comes back
 * or a failure is final. Errors that are not I/O errors propagate at once. Among I/O errors, an
 * accepted-id error counts as success and an orphan rejection resubmits with allowOrphan set. Fee,
 * conflict and mass rejections are rethrown, and any other I/O error is retried after each delay
 * in the companion's list.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun KaspaGrpcNodeClient.submitTransactionWithRetry(
    transaction: NativeSignedContextualMessageTransaction,
): String {
    var transientRetryIndex = 0
    var currentTransaction = transaction
    while (true) {
        val attempt = runCatching {
            submitTransactionOnce(currentTransaction)
        }
        attempt.fold(
            onSuccess = { return it },
            onFailure = { error ->
                if (error is CancellationException) {
                    // Rethrown first so that cancellation stops the loop instead of being retried.
                    throw error
                }
                val ioError = error as? IOException
                    ?: throw error
                KaspaSubmitErrorClassifier.acceptedNetworkTxId(ioError)?.let { return it }
                if (
                    KaspaSubmitErrorClassifier.isOrphanDisallowed(ioError) &&
                    !currentTransaction.allowOrphan
                ) {
                    // This happens at most once, because the check requires allowOrphan to be
                    // false; the delay schedule then restarts for the new transaction.
                    currentTransaction = currentTransaction.copy(allowOrphan = true)
                    transientRetryIndex = 0
                    return@fold
                }
                val shouldRetry = KaspaSubmitErrorClassifier.isLowFeeRejection(ioError) ||
                    KaspaSubmitErrorClassifier.isSpendConflictOrOrphan(ioError) ||
                    KaspaSubmitErrorClassifier.isStorageMassTooLarge(ioError)
                if (
                    shouldRetry
                ) {
                    throw ioError
                }
                if (transientRetryIndex >= KaspaGrpcNodeClient.transientSubmitRetryDelaysMillis.size) {
                    throw ioError
                }
                val delayMillis = KaspaGrpcNodeClient.transientSubmitRetryDelaysMillis[transientRetryIndex]
                transientRetryIndex += 1
                delay(delayMillis)
            },
        )
    }
}
