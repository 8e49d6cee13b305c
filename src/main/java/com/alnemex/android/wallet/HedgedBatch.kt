/*
 * Sends one request to all candidates at once, each in its own IO coroutine with a staggered
 * start. It returns the first valid response, or throws once every candidate has failed. The
 * losing attempts are cancelled afterwards.
 */
package com.alnemex.android.wallet

import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import protowire.Messages

internal suspend fun KaspaGrpcNodeClient.sendHedgedBatch(
    candidates: List<KaspaGrpcEndpoint>,
    requestFactory: (Long) -> Messages.KaspadRequest,
    client: KaspaGrpcNodeClient,
    requestTimeoutMillis: Long,
    expectedPayload: Messages.KaspadResponse.PayloadCase,
    operation: KaspaNodeOperation,
    failures: MutableList<String>,
): Messages.KaspadResponse = coroutineScope {
    val result = CompletableDeferred<Messages.KaspadResponse>()
    // Synchronized because attempts on IO threads append to it concurrently, and its size decides
    // when the batch fails.
    val batchFailures = Collections.synchronizedList(mutableListOf<String>())
    val jobs = candidates.mapIndexed { index, endpoint ->
        launch(Dispatchers.IO) {
            hedgedAttempt(
                index = index,
                requestFactory = requestFactory,
                client = client,
                endpoint = endpoint,
                requestTimeoutMillis = requestTimeoutMillis,
                expectedPayload = expectedPayload,
                operation = operation,
                result = result,
                failures = failures,
                batchFailures = batchFailures,
                candidates = candidates,
            )
        }
    }
    try {
        // This either resumes with the winner or throws the combined failure set by the last
        // failing attempt.
        result.await()
    } finally {
        // Runs on success and on failure. Without it, coroutineScope would wait for the slower
        // attempts to finish.
        jobs.forEach { it.cancel() }
    }
}
