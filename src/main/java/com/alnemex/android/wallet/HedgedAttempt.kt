/*
 * Runs one endpoint's share of a hedged request. It waits out its stagger, sends a freshly
 * numbered request and checks the reply's payload type. The first valid reply completes the shared
 * deferred. Failures are recorded, and the batch fails only once every candidate has failed.
 */
package com.alnemex.android.wallet

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import protowire.Messages

internal suspend fun KaspaGrpcNodeClient.hedgedAttempt(
    index: Int,
    requestFactory: (Long) -> Messages.KaspadRequest,
    client: KaspaGrpcNodeClient,
    endpoint: KaspaGrpcEndpoint,
    requestTimeoutMillis: Long,
    expectedPayload: Messages.KaspadResponse.PayloadCase,
    operation: KaspaNodeOperation,
    result: CompletableDeferred<Messages.KaspadResponse>,
    failures: MutableList<String>,
    batchFailures: MutableList<String>,
    candidates: List<KaspaGrpcEndpoint>,
) {
    // Stagger later candidates so earlier endpoints get a head start.
    if (index > 0) {
        // Linear stagger: for example, index 2 waits 150 ms.
        delay(index * 75L)
    }
    val startedAt = System.nanoTime()
    try {
        // Each attempt takes its own id from the shared counter, so parallel requests never share
        // one.
        val request = requestFactory(client.requestIds.getAndIncrement())
        val response = client.requestOnce(endpoint, request, requestTimeoutMillis)
        if (response.payloadCase != expectedPayload) {
            throw IOException("Unexpected Kaspa response: ${response.payloadCase}")
        }
        client.recordSuccess(endpoint, operation, startedAt)
        // Only the first complete call takes effect, and later winners are ignored.
        result.complete(response)
    } catch (throwable: CancellationException) {
        // Rethrown so losers cancelled after another endpoint wins are not recorded as failures.
        throw throwable
    } catch (throwable: Throwable) {
        client.recordFailure(endpoint, operation, throwable)
        KaspaGrpcNodeClient.signalWarmHealthRefreshAfterOperationalFailure()
        val message = "${endpoint.key}: ${throwable.message ?: throwable.javaClass.simpleName}"
        failures += message
        batchFailures += message
        // Fail the batch only once every candidate has failed.
        if (batchFailures.size >= candidates.size) {
            // The message is built from failures, which may also hold entries from earlier
            // batches, so it is not limited to batchFailures.
            result.completeExceptionally(IOException(KaspaGrpcNodeClient.compactFailureMessage(failures), throwable))
        }
    }
}
