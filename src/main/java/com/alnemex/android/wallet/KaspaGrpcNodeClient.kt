/*
 * Talks to Kaspa nodes over gRPC to fetch UTXOs and mempool size and to broadcast transactions,
 * trying an optional gateway client first for mempool and submit. Every node call gets its
 * candidates from candidateEndpoints, which ranks the configured seeds using a process-wide health
 * map. sendWithFailover tries those candidates one at a time, while sendHedged races staggered
 * parallel attempts in batches. Each request opens its own plaintext channel, sends one message on
 * the bidirectional stream, takes the first reply and shuts the channel down. A companion-level
 * background loop probes the top candidate plus a rotating reserve with GetInfo to refresh the
 * sync and UTXO-index flags that decide eligibility. All instances share the health map, the loop,
 * its wake channel and its foreground flag, and the loop probes through the most recently
 * constructed client that has endpoints.
 */
package com.alnemex.android.wallet

import android.util.Log
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import io.grpc.ManagedChannel
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.stub.StreamObserver
import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import protowire.Messages
import protowire.RPCGrpc
import protowire.Rpc

/**
 * Implements UTXO lookup, broadcasting and mempool queries over one set of seed endpoints.
 * strictUtxoValidation switches parseUtxoEntries between throwing on malformed entries and
 * skipping them. defaultReservedOutpoint is used by the public fetch overloads, and its default
 * filters nothing.
 */
class KaspaGrpcNodeClient(
    private val endpoints: List<KaspaGrpcEndpoint> = parseConfiguredEndpoints(),
    private val bootstrapEndpoint: KaspaGrpcEndpoint? =
        parseConfiguredEndpoints("grpc://n.seeder2.kaspad.net:16110").firstOrNull(),
    internal val requestTimeoutMillis: Long = 15_000L,
    internal val gatewayClient: AlneMexNodeGatewayClient? = AlneMexNodeGatewayClient(),
    private val settingsProvider: () -> KaspaNodeClientSettings = { KaspaNodeRuntimeSettings.current() },
    internal val strictUtxoValidation: Boolean = false,
    private val defaultReservedOutpoint: (String, UInt) -> Boolean = { _, _ -> false },
) : KaspaUtxoSource, KaspaTransactionBroadcaster, KaspaMempoolInfoSource {

    // Each request, including every failover retry, hedged attempt and health probe, takes a fresh
    // id from this counter. Ids are therefore unique within one instance and start at 1.
    internal val requestIds = AtomicLong(1L)

    // Construction registers this instance with the shared health loop, so the client created last
    // is the one the loop probes through.
    init {
        startWarmHealthLoopIfNeeded()
    }

    // Delegates with the constructor's reservation predicate, which keeps every outpoint unless
    // the constructor supplied a different predicate.
    override suspend fun fetchUtxos(address: String): List<NativeKaspaUtxo> {
        return fetchUtxos(address, defaultReservedOutpoint)
    }

    internal suspend fun fetchUtxos(
        address: String,
        isReservedOutpoint: (String, UInt) -> Boolean,
    ): List<NativeKaspaUtxo> {
        // Whitespace is trimmed and an empty result fails with IllegalArgumentException before any
        // network traffic. The list overload below does neither.
        val trimmedAddress = address.trim()
        require(trimmedAddress.isNotEmpty()) { "Kaspa-Adresse fehlt." }

        return fetchUtxos(listOf(trimmedAddress), isReservedOutpoint)
    }

    suspend fun fetchUtxos(addresses: List<String>): List<NativeKaspaUtxo> {
        return fetchUtxos(addresses, defaultReservedOutpoint)
    }

    // Runs on the IO dispatcher and uses sequential failover. A node response that carries an
    // error message still counts as a success in the health map, because that error is only
    // checked after sendWithFailover returns.
    internal suspend fun fetchUtxos(
        addresses: List<String>,
        isReservedOutpoint: (String, UInt) -> Boolean,
    ): List<NativeKaspaUtxo> = withContext(Dispatchers.IO) {
        val response = sendWithFailover(
            operation = KaspaNodeOperation.GetUtxos,
            requestTimeoutMillis = requestTimeoutMillis,
            expectedPayload = Messages.KaspadResponse.PayloadCase.GETUTXOSBYADDRESSESRESPONSE,
            requestFactory = { id ->
                Messages.KaspadRequest.newBuilder()
                    .setId(id)
                    .setGetUtxosByAddressesRequest(
                        Rpc.GetUtxosByAddressesRequestMessage.newBuilder()
                            .addAllAddresses(addresses)
                            .build(),
                    )
                    .build()
            },
        )
        val message = response.getUtxosByAddressesResponse
        // An error field with a blank message is ignored, and the entries are parsed as usual.
        message.errorMessageOrNull()?.let { throw IOException(it) }
        parseUtxoEntries(message.entriesList, strictUtxoValidation, isReservedOutpoint)
    }

    // The gateway is tried first when one is configured, and any non-cancellation failure falls
    // back to a direct GetInfo through the node pool. The result is clamped so a negative count
    // such as -3 becomes 0.
    override suspend fun fetchMempoolSize(): Long = withContext(Dispatchers.IO) {
        fetchMempoolWithFallback(
            gatewayFetch = gatewayClient?.let { gateway -> suspend { gateway.fetchMempoolSize() } },
            directFetch = {
                val response = sendWithFailover(
                    operation = KaspaNodeOperation.GetInfo,
                    requestTimeoutMillis = requestTimeoutMillis,
                    expectedPayload = Messages.KaspadResponse.PayloadCase.GETINFORESPONSE,
                    requestFactory = { id ->
                        Messages.KaspadRequest.newBuilder()
                            .setId(id)
                            .setGetInfoRequest(Rpc.GetInfoRequestMessage.getDefaultInstance())
                            .build()
                    },
                )
                val info = response.getInfoResponse
                info.errorMessageOrNull()?.let { throw IOException(it) }
                info.mempoolSize
            },
        ).coerceAtLeast(0L)
    }

    // Moves the broadcast onto the IO dispatcher. The gateway and pool fallback logic lives in
    // submitTransactionOnce.
    override suspend fun submitTransaction(transaction: NativeSignedContextualMessageTransaction): String =
        withContext(Dispatchers.IO) {
            submitTransactionOnce(transaction)
        }

    // Tries the gateway first. A gateway IOException classified as low fee, spend conflict or
    // orphan, or storage mass too large is rethrown, because the pool would reject the same
    // transaction. Other IOExceptions are logged and fall through to a hedged broadcast, while
    // non-IOException errors propagate. The pool attempt uses submitRequestTimeoutMillis, so the
    // default 15_000 ms budget becomes 650 ms per attempt.
    internal suspend fun submitTransactionOnce(transaction: NativeSignedContextualMessageTransaction): String {
        gatewayClient?.let { client ->
            val gatewayStartedAt = System.nanoTime()
            try {
                val txId = client.submitTransaction(transaction)
                // Converts nanoseconds to fractional milliseconds, so 2_500_000 ns logs as 2.5.
                val latencyMillis = (System.nanoTime() - gatewayStartedAt) / 1_000_000.0
                Log.i(
                    kaspaNodeLogTag,
                    "op=${KaspaNodeOperation.SubmitTransaction} endpoint=alnemex-node-gateway latencyMillis=${latencyMillis}",
                )
                return txId
            } catch (gatewayError: IOException) {
                // Rejections the node pool would repeat are passed straight to the caller.
                if (
                    KaspaSubmitErrorClassifier.isLowFeeRejection(gatewayError) ||
                    KaspaSubmitErrorClassifier.isSpendConflictOrOrphan(gatewayError) ||
                    KaspaSubmitErrorClassifier.isStorageMassTooLarge(gatewayError)
                ) {
                    throw gatewayError
                }
                Log.w(
                    kaspaNodeLogTag,
                    "op=${KaspaNodeOperation.SubmitTransaction} endpoint=alnemex-node-gateway failed=${gatewayError.javaClass.simpleName}: ${gatewayError.message.orEmpty()}",
                )
            }
        }

        // The JSON is mapped once, before any node is contacted. A mapping failure therefore
        // throws without touching the pool, and every hedged attempt sends the same message
        // object.
        val tx = KaspaProtowireMapper.transactionFromJson(transaction.transactionModelJson)
        val response = sendHedged(
            operation = KaspaNodeOperation.SubmitTransaction,
            requestTimeoutMillis = submitRequestTimeoutMillis(),
            expectedPayload = Messages.KaspadResponse.PayloadCase.SUBMITTRANSACTIONRESPONSE,
            requestFactory = { id ->
                Messages.KaspadRequest.newBuilder()
                    .setId(id)
                    .setSubmitTransactionRequest(
                        Rpc.SubmitTransactionRequestMessage.newBuilder()
                            .setTransaction(tx)
                            .setAllowOrphan(transaction.allowOrphan)
                            .build(),
                    )
                    .build()
            },
        )

        val message = response.submitTransactionResponse
        message.errorMessageOrNull()?.let { throw IOException(it) }
        // Whitespace around the id is trimmed, and an empty id is turned into an IOException so
        // callers never receive a blank transaction id.
        return message.transactionId.trim().ifEmpty {
            throw IOException("Kaspa node returned an empty transaction id.")
        }
    }

    // Tries each candidate once, in the order candidateEndpoints returns, and returns the first
    // reply whose payload case matches. A mismatched payload counts as a failure. Cancellation is
    // rethrown without touching health. Each other failure is recorded, may wake the health loop
    // (throttled) and is collected. The final error quotes only the last five, so with seven
    // failures the messages from candidates three to seven appear.
    internal suspend fun sendWithFailover(
        operation: KaspaNodeOperation,
        requestTimeoutMillis: Long,
        expectedPayload: Messages.KaspadResponse.PayloadCase,
        requestFactory: (Long) -> Messages.KaspadRequest,
    ): Messages.KaspadResponse {
        val errors = mutableListOf<String>()
        val candidates = candidateEndpoints(operation)
        // An empty candidate list fails with IllegalArgumentException rather than IOException.
        require(candidates.isNotEmpty()) { "Keine Kaspa-gRPC-Endpunkte konfiguriert." }

        var lastError: Throwable? = null
        candidates.forEach { endpoint ->
            val startedAt = System.nanoTime()
            try {
                val response = requestOnce(
                    endpoint = endpoint,
                    request = requestFactory(requestIds.getAndIncrement()),
                    requestTimeoutMillis = requestTimeoutMillis,
                )
                if (response.payloadCase != expectedPayload) {
                    throw IOException("Unexpected Kaspa response: ${response.payloadCase}")
                }
                // Passing null sync flags means recordSuccess derives them from the operation
                // type.
                recordSuccess(
                    endpoint = endpoint,
                    operation = operation,
                    startedAtNanos = startedAt,
                    isSynced = null,
                    isUtxoIndexed = null,
                )
                return response
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                recordFailure(endpoint, operation, error)
                signalWarmHealthRefreshAfterOperationalFailure()
                lastError = error
                errors += "${endpoint.key}: ${error.message ?: error.javaClass.simpleName}"
            }
        }

        throw IOException(
            "Alle Kaspa-gRPC-Endpunkte sind fehlgeschlagen. ${errors.takeLast(5).joinToString("; ")}",
            lastError,
        )
    }

    // Splits candidates into batches of at most maxHedgedSubmitCandidates and races each batch in
    // turn, so 15 candidates give a batch of 12 and then a batch of 3. The first successful batch
    // returns at once. The failure list is synchronized because attempts within a batch append to
    // it concurrently. When every batch fails, the user-facing message is built from all collected
    // failures, with the last batch error as the cause.
    internal suspend fun sendHedged(
        operation: KaspaNodeOperation,
        requestTimeoutMillis: Long,
        expectedPayload: Messages.KaspadResponse.PayloadCase,
        requestFactory: (Long) -> Messages.KaspadRequest,
    ): Messages.KaspadResponse {
        val candidates = candidateEndpoints(operation)
        require(candidates.isNotEmpty()) { "Keine Kaspa-gRPC-Endpunkte konfiguriert." }

        val failures = Collections.synchronizedList(mutableListOf<String>())
        var lastError: Throwable? = null
        candidates.chunked(maxHedgedSubmitCandidates).forEach { batch ->
            try {
                return sendHedgedBatch(
                    candidates = batch,
                    operation = operation,
                    requestTimeoutMillis = requestTimeoutMillis,
                    expectedPayload = expectedPayload,
                    requestFactory = requestFactory,
                    failures = failures,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
            }
        }

        throw IOException(compactFailureMessage(failures), lastError)
    }

    // supervisorScope keeps one failed attempt from cancelling its siblings. Attempt i starts
    // after i × 75 ms, so a batch of 12 sends at 0, 75 and so on up to 825 ms. Only failures
    // decrement pending, so winner fails only when the last attempt has failed. A success
    // completes winner, and any later success is ignored because complete returns false once
    // winner is done.
    private suspend fun sendHedgedBatch(
        candidates: List<KaspaGrpcEndpoint>,
        operation: KaspaNodeOperation,
        requestTimeoutMillis: Long,
        expectedPayload: Messages.KaspadResponse.PayloadCase,
        requestFactory: (Long) -> Messages.KaspadRequest,
        failures: MutableList<String>,
    ): Messages.KaspadResponse = supervisorScope {
        val winner = CompletableDeferred<Messages.KaspadResponse>()
        val pending = AtomicInteger(candidates.size)
        // One staggered request per candidate; the first valid response wins.
        val attempts = candidates.mapIndexed { index, endpoint ->
            launch {
                // Int times Long yields a Long delay. An attempt still waiting here when another
                // attempt wins is cancelled, so its endpoint is never contacted.
                delay(index * hedgedSubmitStaggerMillis)
                val startedAt = System.nanoTime()
                try {
                    val response = requestOnce(
                        endpoint = endpoint,
                        request = requestFactory(requestIds.getAndIncrement()),
                        requestTimeoutMillis = requestTimeoutMillis,
                    )
                    if (response.payloadCase != expectedPayload) {
                        throw IOException("Unexpected Kaspa response: ${response.payloadCase}")
                    }
                    recordSuccess(
                        endpoint = endpoint,
                        operation = operation,
                        startedAtNanos = startedAt,
                    )
                    winner.complete(response)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    recordFailure(endpoint, operation, error)
                    signalWarmHealthRefreshAfterOperationalFailure()
                    failures += "${endpoint.key}: ${error.message ?: error.javaClass.simpleName}"
                    if (pending.decrementAndGet() == 0) {
                        winner.completeExceptionally(error)
                    }
                }
            }
        }
        try {
            winner.await()
        } finally {
            // Runs on both success and failure. After a win it cancels attempts that are still
            // delayed or in flight; after total failure the attempts have already finished.
            attempts.forEach { attempt -> attempt.cancel() }
        }
    }

    // In FixedEndpoint mode no pool endpoints are passed on. KaspaNodeEndpointRouteResolver then
    // produces the final order from the normalized settings and the pool list.
    private suspend fun candidateEndpoints(operation: KaspaNodeOperation): List<KaspaGrpcEndpoint> {
        val settings = settingsProvider().normalized
        val poolCandidates = if (settings.mode == KaspaNodeConnectionMode.FixedEndpoint) {
            emptyList()
        } else {
            poolEndpoints(operation, includeBootstrapWhenCold = true)
        }
        return KaspaNodeEndpointRouteResolver.orderedCandidates(settings, poolCandidates)
    }

    // Endpoints that are currently eligible come first, ordered by fewest failures, then
    // configured position, then key. When none is eligible and includeBootstrapWhenCold is set,
    // the bootstrap leads; otherwise it follows the eligible ones. All seeds are appended in retry
    // order, and distinctBy keeps each key at its earliest position. For seeds A, B and C with
    // only B eligible, the result starts B, bootstrap, and then A and C in retry order.
    private suspend fun poolEndpoints(
        operation: KaspaNodeOperation,
        includeBootstrapWhenCold: Boolean,
    ): List<KaspaGrpcEndpoint> {
        val resolvedEndpoints = resolvedSeedEndpoints()
        val activeEndpoints = resolvedEndpoints
            .filter { endpoint -> isEligibleFor(endpoint, operation) }
            .sortedWith(
                compareBy<KaspaGrpcEndpoint> { endpoint ->
                    endpointHealth[endpoint.key]?.failureCount ?: 0
                }
                    .thenBy { endpoint -> endpointOrder(endpoint) }
                    .thenBy { endpoint -> endpoint.key },
            )
        // When includeBootstrapWhenCold is false and nothing is eligible, neither branch adds the
        // bootstrap, so it is omitted entirely.
        val warmBootstrap = if (includeBootstrapWhenCold && activeEndpoints.isEmpty()) {
            listOfNotNull(bootstrapEndpoint)
        } else {
            emptyList()
        }
        val coldBootstrap = when {
            activeEndpoints.isNotEmpty() -> listOfNotNull(bootstrapEndpoint)
            else -> emptyList()
        }

        // If the bootstrap shares a key with a seed, that seed appears only where the bootstrap
        // first appears.
        return (warmBootstrap + activeEndpoints + coldBootstrap + resolvedEndpoints.sortedForRetry())
            .distinctBy { endpoint -> endpoint.key }
    }

    // Orders by fewest failures, then by the oldest last failure, with never-failed endpoints
    // reading 0 and sorting first. Ties fall back to configured position and then to key. Health
    // is read live from the shared map during sorting.
    private fun List<KaspaGrpcEndpoint>.sortedForRetry(): List<KaspaGrpcEndpoint> =
        sortedWith(
            compareBy<KaspaGrpcEndpoint> { endpoint ->
                endpointHealth[endpoint.key]?.failureCount ?: 0
            }
                .thenBy { endpoint -> endpointHealth[endpoint.key]?.lastFailureAtMillis ?: 0L }
                .thenBy { endpoint -> endpointOrder(endpoint) }
                .thenBy { endpoint -> endpoint.key },
        )

    // Endpoints missing from the configured list, such as a separately configured bootstrap, get
    // Int.MAX_VALUE and sort after configured ones on ties.
    internal fun endpointOrder(endpoint: KaspaGrpcEndpoint): Int =
        endpoints.indexOfFirst { it.key == endpoint.key }.takeIf { it >= 0 } ?: Int.MAX_VALUE

    // Does nothing when there are no endpoints. Otherwise it registers this instance as the loop's
    // client. If the joined endpoint keys differ from those of the previously registered client
    // and the app is in the foreground, a refresh is requested. The compareAndSet lets only the
    // first call in the process launch the loop; later calls merely retarget it.
    private fun startWarmHealthLoopIfNeeded() {
        if (endpoints.isEmpty()) return
        warmHealthClient.set(this)
        val configurationKey = endpoints.joinToString("|") { endpoint -> endpoint.key }
        val previousConfigurationKey = warmHealthConfigurationKey.getAndSet(configurationKey)
        if (
            previousConfigurationKey != null &&
            previousConfigurationKey != configurationKey &&
            warmHealthForeground.get()
        ) {
            requestWarmHealthRefresh()
        }
        if (!warmHealthLoopStarted.compareAndSet(false, true)) return

        warmHealthScope.launch {
            while (true) {
                // In the foreground the loop waits out the rest of the five-minute interval, but
                // never less than one second. With a last run four minutes ago it waits 60 s; with
                // lastRun 0 the elapsed time is huge, so it waits 1 s. In the background it always
                // waits the full interval.
                val delayMillis = if (warmHealthForeground.get()) {
                    val elapsedMillis = System.currentTimeMillis() - warmHealthLastRunAtMillis.get()
                    warmHealthInitialDelayMillis
                        .coerceAtLeast(warmHealthIntervalMillis - elapsedMillis)
                        .coerceAtMost(warmHealthIntervalMillis)
                } else {
                    warmHealthIntervalMillis
                }
                // A wake signal ends the wait early, and a timeout returns null. Either way the
                // loop falls through and refreshes.
                withTimeoutOrNull(delayMillis) {
                    warmHealthWake.receive()
                }
                // The loop reads the registered client on every pass, so it always probes through
                // the latest configuration.
                val currentClient = warmHealthClient.get() ?: continue
                currentClient.refreshWarmNodeHealth()
                warmHealthLastRunAtMillis.set(System.currentTimeMillis())
            }
        }
    }

    // Builds a probe plan from the GetInfo candidates and advances the reserve rotation once per
    // run, so successive runs probe different reserves. Probes run in parallel on IO, and the call
    // returns only after all of them finish.
    internal suspend fun refreshWarmNodeHealth(): Unit = supervisorScope {
        val plan = warmHealthProbePlan(
            candidates = candidateEndpoints(KaspaNodeOperation.GetInfo),
            reserveRotation = warmHealthReserveRotation.getAndIncrement(),
        )
        plan.map { endpoint ->
            launch(Dispatchers.IO) {
                probeWarmNodeHealth(endpoint)
            }
        }.joinAll()
    }

    // Uses the short 1.5 s health timeout. On success it stores the node's own isSynced and
    // isUtxoIndexed flags, which are the only source of an explicit false. An error message in the
    // reply is treated as a failure. Unlike the operational paths, a failed probe does not wake
    // the loop again.
    internal suspend fun probeWarmNodeHealth(endpoint: KaspaGrpcEndpoint) {
        val startedAt = System.nanoTime()
        try {
            val response = requestOnce(
                endpoint = endpoint,
                request = Messages.KaspadRequest.newBuilder()
                    .setId(requestIds.getAndIncrement())
                    .setGetInfoRequest(Rpc.GetInfoRequestMessage.getDefaultInstance())
                    .build(),
                requestTimeoutMillis = warmHealthRequestTimeoutMillis,
            )
            if (response.payloadCase != Messages.KaspadResponse.PayloadCase.GETINFORESPONSE) {
                throw IOException("Unexpected Kaspa response: ${response.payloadCase}")
            }
            val info = response.getInfoResponse
            info.errorMessageOrNull()?.let { throw IOException(it) }
            recordSuccess(
                endpoint = endpoint,
                operation = KaspaNodeOperation.GetInfo,
                startedAtNanos = startedAt,
                isSynced = info.isSynced,
                isUtxoIndexed = info.isUtxoIndexed,
            )
        } catch (error: Throwable) {
            recordFailure(endpoint, KaspaNodeOperation.GetInfo, error)
        }
    }

    private fun resolvedSeedEndpoints(): List<KaspaGrpcEndpoint> {
        // Duplicate keys in the configuration keep their first occurrence, which preserves the
        // configured order.
        return endpoints.distinctBy { endpoint -> endpoint.key }
    }

    // An endpoint qualifies only with a health record, a success within the last five minutes, no
    // failure since that success, and a synced flag. GetUtxos additionally needs the UTXO index.
    // For example, a failure ten seconds after the last success excludes the endpoint until its
    // next success.
    private fun isEligibleFor(
        endpoint: KaspaGrpcEndpoint,
        operation: KaspaNodeOperation,
    ): Boolean {
        val health = endpointHealth[endpoint.key] ?: return false
        val now = System.currentTimeMillis()
        if (now - health.lastSuccessAtMillis > activeHealthTtlMillis) return false
        if (health.lastFailureAtMillis > health.lastSuccessAtMillis) return false
        if (!health.isSynced) return false
        return operation != KaspaNodeOperation.GetUtxos || health.isUtxoIndexed
    }

    // compute updates the shared map atomically per key, and the success resets failureCount to 0.
    // Elvis binds tighter than ||, so each flag is either the explicit value or the stored one,
    // ORed with an operation rule. Any success other than GetInfo marks the endpoint synced, and a
    // GetUtxos success marks it UTXO-indexed. A GetInfo success with null flags keeps the stored
    // values.
    internal fun recordSuccess(
        endpoint: KaspaGrpcEndpoint,
        operation: KaspaNodeOperation,
        startedAtNanos: Long,
        isSynced: Boolean? = null,
        isUtxoIndexed: Boolean? = null,
    ) {
        val latencyMillis = (System.nanoTime() - startedAtNanos) / 1_000_000.0
        // Only broadcast latencies are logged, formatted to one decimal place.
        if (operation == KaspaNodeOperation.SubmitTransaction) {
            Log.i(
                kaspaNodeLogTag,
                "op=${operation} endpoint=${endpoint.key} latencyMillis=${"%.1f".format(latencyMillis)}",
            )
        }
        endpointHealth.compute(endpoint.key) { _, current ->
            val state = current ?: KaspaEndpointHealth()
            state.copy(
                lastSuccessAtMillis = System.currentTimeMillis(),
                latencyMillis = latencyMillis,
                failureCount = 0,
                isSynced = isSynced ?: state.isSynced || operation != KaspaNodeOperation.GetInfo,
                isUtxoIndexed = isUtxoIndexed ?: state.isUtxoIndexed || operation == KaspaNodeOperation.GetUtxos,
            )
        }
    }

    // Stamps the failure time, increments the failure count and stores the message. Sync flags and
    // the last success time are left unchanged. Because the failure is now newer than the last
    // success, isEligibleFor rejects the endpoint until it succeeds again.
    internal fun recordFailure(
        endpoint: KaspaGrpcEndpoint,
        operation: KaspaNodeOperation,
        error: Throwable,
    ) {
        if (operation == KaspaNodeOperation.SubmitTransaction) {
            Log.w(
                kaspaNodeLogTag,
                "op=${operation} endpoint=${endpoint.key} failed=${error.javaClass.simpleName}: ${error.message.orEmpty()}",
            )
        }
        endpointHealth.compute(endpoint.key) { _, current ->
            val state = current ?: KaspaEndpointHealth()
            state.copy(
                lastFailureAtMillis = System.currentTimeMillis(),
                failureCount = state.failureCount + 1,
                lastError = error.message ?: error.javaClass.simpleName,
            )
        }
    }

    // Opens a new plaintext channel for each call and shuts it down in finally whether the call
    // succeeds or fails. The gRPC deadline enforces the timeout, and withTimeout adds one extra
    // second as a backstop, so 650 ms gives a 650 ms deadline and a 1_650 ms coroutine limit. Only
    // the first reply is used.
    internal suspend fun requestOnce(
        endpoint: KaspaGrpcEndpoint,
        request: Messages.KaspadRequest,
        requestTimeoutMillis: Long,
    ): Messages.KaspadResponse {
        val channel = OkHttpChannelBuilder
            .forAddress(endpoint.host, endpoint.port)
            .usePlaintext()
            .build()
        lateinit var requestObserver: StreamObserver<Messages.KaspadRequest>
        try {
            val responseDeferred = CompletableDeferred<Messages.KaspadResponse>()
            val responseObserver = object : StreamObserver<Messages.KaspadResponse> {
                override fun onNext(value: Messages.KaspadResponse) {
                    // A second onNext, or onCompleted after a reply, has no effect because the
                    // deferred is already completed.
                    responseDeferred.complete(value)
                }

                override fun onError(error: Throwable) {
                    responseDeferred.completeExceptionally(error)
                }

                override fun onCompleted() {
                    // This error surfaces only when the server closes the stream before sending
                    // any message.
                    responseDeferred.completeExceptionally(IOException("Kaspa gRPC stream completed without response."))
                }
            }

            val stub = RPCGrpc.newStub(channel)
                .withDeadlineAfter(requestTimeoutMillis, TimeUnit.MILLISECONDS)
            requestObserver = stub.messageStream(responseObserver)
            requestObserver.onNext(request)
            val response = withTimeout(requestTimeoutMillis + 1_000L) {
                responseDeferred.await()
            }
            // Half-closes the request side once the reply is in hand. The channel shutdown in
            // finally then ends the call.
            requestObserver.onCompleted()
            return response
        } finally {
            // shutdownNow cancels any call still in flight, for example after a timeout, before
            // waiting up to one second for termination.
            channel.shutdownNow()
            awaitTerminationQuietly(channel)
        }
    }

    // The blocking awaitTermination runs on IO, and runCatching swallows any failure or
    // interruption during it.
    private suspend fun awaitTerminationQuietly(channel: ManagedChannel) {
        withContext(Dispatchers.IO) {
            runCatching { channel.awaitTermination(1, TimeUnit.SECONDS) }
        }
    }

    // Submit attempts use the smaller of the configured timeout and 650 ms, which keeps hedged
    // attempts short.
    private fun submitRequestTimeoutMillis(): Long {
        return requestTimeoutMillis.coerceAtMost(maxSubmitRequestTimeoutMillis)
    }

    // Yields the node's message only when an error is present and its text is non-blank; otherwise
    // it returns null. The two overloads below do the same for their message types.
    internal fun Rpc.GetUtxosByAddressesResponseMessage.errorMessageOrNull(): String? {
        return if (hasError() && error.message.isNotBlank()) error.message else null
    }

    internal fun Rpc.SubmitTransactionResponseMessage.errorMessageOrNull(): String? {
        return if (hasError() && error.message.isNotBlank()) error.message else null
    }

    internal fun Rpc.GetInfoResponseMessage.errorMessageOrNull(): String? {
        return if (hasError() && error.message.isNotBlank()) error.message else null
    }

    companion object {
        private const val kaspaNodeLogTag = "AlneMexKaspaNode"
        /**
         * An endpoint with no success in the last five minutes stops being eligible and is only
         * reached through the retry tail.
         */
        private const val activeHealthTtlMillis = 5 * 60_000L
        private const val warmHealthIntervalMillis = 5 * 60_000L
        private const val warmHealthInitialDelayMillis = 1_000L
        private const val warmHealthRequestTimeoutMillis = 1_500L
        /**
         * Operational failures wake the health loop at most once per five seconds.
         */
        private const val warmHealthOperationalFailureThrottleMillis = 5_000L
        private const val maxSubmitRequestTimeoutMillis = 650L
        private const val hedgedSubmitStaggerMillis = 75L
        /**
         * Upper bound on parallel attempts in one hedged batch.
         */
        private const val maxHedgedSubmitCandidates = 12
        internal val transientSubmitRetryDelaysMillis = longArrayOf(250L, 750L)
        /**
         * A process-wide scope shared by all instances. Its SupervisorJob keeps one failed child
         * from cancelling the scope.
         */
        private val warmHealthScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val warmHealthLoopStarted = AtomicBoolean(false)
        /**
         * Starts as background, so the loop uses the full interval until setAppForeground(true) is
         * called.
         */
        internal val warmHealthForeground = AtomicBoolean(false)
        internal val warmHealthLastRunAtMillis = AtomicLong(0L)
        /**
         * Zero means no operational wake has happened yet, and the throttle check treats it that
         * way.
         */
        private val warmHealthLastOperationalFailureWakeAtMillis = AtomicLong(0L)
        private val warmHealthReserveRotation = AtomicInteger(0)
        internal val warmHealthClient = AtomicReference<KaspaGrpcNodeClient?>(null)
        private val warmHealthConfigurationKey = AtomicReference<String?>(null)
        /**
         * Conflated, so at most one wake is pending and extra sends coalesce. trySend never
         * suspends, and a wake sent during a refresh triggers one more run right after it.
         */
        internal val warmHealthWake = Channel<Unit>(Channel.CONFLATED)
        /**
         * Keyed by endpoint key and shared by every instance, so health learned by one client
         * ranks endpoints for all of them.
         */
        internal val endpointHealth = ConcurrentHashMap<String, KaspaEndpointHealth>()

        /**
         * Wakes the loop so it recomputes its wait under the new foreground state.
         */
        fun setAppForeground(foreground: Boolean) {
            warmHealthForeground.set(foreground)
            warmHealthWake.trySend(Unit)
        }

        fun requestWarmHealthRefresh() {
            // Resetting the last run time to 0 makes the loop treat the refresh as overdue, and
            // the wake starts it without waiting for the timeout.
            warmHealthLastRunAtMillis.set(0L)
            warmHealthWake.trySend(Unit)
        }

        // Probes the first candidate plus one rotating reserve.
        internal fun warmHealthProbePlan(
            candidates: List<KaspaGrpcEndpoint>,
            reserveRotation: Int,
        ): List<KaspaGrpcEndpoint> {
            // For candidates A, B, C and D with rotation 5, the reserves are B, C and D, 5 mod 3
            // is 2, and the plan is A and D. One candidate yields only A, and none yields an empty
            // plan. mod stays non-negative even if the counter overflows to a negative value.
            val uniqueCandidates = candidates.distinctBy { endpoint -> endpoint.key }
            val active = uniqueCandidates.firstOrNull() ?: return emptyList()
            val reserves = uniqueCandidates.drop(1)
            val reserve = reserves.takeUnless { it.isEmpty() }
                ?.get(reserveRotation.mod(reserves.size))
            return listOfNotNull(active, reserve)
        }

        /**
         * Ignored in the background. The timestamp is clamped to at least 1 so a stored value
         * never reads as "never woken". The compareAndSet loop lets only one of several concurrent
         * failures claim a window. With a previous wake at 10_000, a failure at 13_000 returns
         * silently, while one at 15_000 claims the slot and wakes the loop.
         */
        internal fun signalWarmHealthRefreshAfterOperationalFailure() {
            if (!warmHealthForeground.get()) return
            val now = System.currentTimeMillis().coerceAtLeast(1L)
            var previous: Long
            do {
                previous = warmHealthLastOperationalFailureWakeAtMillis.get()
                if (!shouldWakeWarmHealthAfterOperationalFailure(previous, now)) return
            } while (!warmHealthLastOperationalFailureWakeAtMillis.compareAndSet(previous, now))
            requestWarmHealthRefresh()
        }

        /**
         * Any gateway failure except cancellation is swallowed and the direct fetch runs instead.
         * Without a gateway, the direct fetch is the only path.
         */
        internal suspend fun fetchMempoolWithFallback(
            gatewayFetch: (suspend () -> Long)?,
            directFetch: suspend () -> Long,
        ): Long {
            if (gatewayFetch != null) {
                try {
                    return gatewayFetch()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Throwable) {
                }
            }
            return directFetch()
        }

        internal fun shouldWakeWarmHealthAfterOperationalFailure(
            previousWakeAtMillis: Long,
            nowMillis: Long,
        ): Boolean {
            // A previous wake of 0 or less counts as never, and a clock that moved backwards also
            // allows a wake, so the throttle cannot block wakes indefinitely.
            return previousWakeAtMillis <= 0L ||
                nowMillis < previousWakeAtMillis ||
                nowMillis - previousWakeAtMillis >= warmHealthOperationalFailureThrottleMillis
        }

        internal fun parseUtxoEntries(
            entries: List<Rpc.RpcUtxosByAddressesEntry>,
            strictUtxoValidation: Boolean = false,
            isReservedOutpoint: (String, UInt) -> Boolean = { _, _ -> false },
        ): List<NativeKaspaUtxo> {
            // In strict mode, malformed entries throw KaspaUtxoValidationException naming their
            // index, while reserved outpoints and entries with a covenant id are dropped silently.
            // The reservation check runs before the UTXO entry completeness check, so a reserved
            // outpoint with an incomplete entry is dropped rather than rejected.
            if (strictUtxoValidation) {
                return entries.mapIndexed { index, entry ->
                    if (!entry.hasOutpoint()) {
                        throw KaspaUtxoValidationException("Kaspa gRPC UTXO[$index] has no outpoint.")
                    }
                    // Requires exactly 64 hex characters after trimming and lowercasing, so
                    // reservation lookups and results always use the lowercase form.
                    val transactionId = entry.outpoint.transactionId.trim().lowercase(Locale.US)
                    if (
                        transactionId.length != 64 ||
                        transactionId.any { character -> character !in '0'..'9' && character !in 'a'..'f' }
                    ) {
                        throw KaspaUtxoValidationException("Kaspa gRPC UTXO[$index] has an invalid transaction id.")
                    }
                    // toUInt reinterprets the 32-bit value, and toULong does the same for the
                    // amount and DAA score, so values above the signed range keep their unsigned
                    // meaning.
                    val outputIndex = entry.outpoint.index.toUInt()
                    if (isReservedOutpoint(transactionId, outputIndex)) return@mapIndexed null
                    if (!entry.hasUtxoEntry() || !entry.utxoEntry.hasScriptPublicKey()) {
                        throw KaspaUtxoValidationException("Kaspa gRPC UTXO[$index] has no complete UTXO entry.")
                    }
                    val utxoEntry = entry.utxoEntry
                    if (utxoEntry.covenantId.isNotBlank()) return@mapIndexed null
                    val scriptPublicKeyHex = utxoEntry.scriptPublicKey.scriptPublicKey
                        .trim()
                        .lowercase(Locale.US)
                    // The script must be non-empty hex with an even length, meaning whole bytes;
                    // "abc" fails the length check.
                    if (
                        scriptPublicKeyHex.isEmpty() ||
                        scriptPublicKeyHex.length % 2 != 0 ||
                        scriptPublicKeyHex.any { character ->
                            character !in '0'..'9' && character !in 'a'..'f'
                        }
                    ) {
                        throw KaspaUtxoValidationException("Kaspa gRPC UTXO[$index] has an invalid script public key.")
                    }
                    NativeKaspaUtxo(
                        transactionId,
                        outputIndex,
                        utxoEntry.amount.toULong(),
                        utxoEntry.blockDaaScore.toULong(),
                        utxoEntry.isCoinbase,
                        scriptPublicKeyHex,
                    )
                }.filterNotNull()
            }

            // Lenient mode skips malformed entries instead of throwing. It checks only the id
            // length, without trimming, lowercasing or validating hex, and returns the script
            // trimmed but not lowercased. Reserved outpoints are not filtered in this mode.
            return entries.mapNotNull { entry ->
                if (!entry.hasOutpoint() || !entry.hasUtxoEntry()) return@mapNotNull null
                val outpoint = entry.outpoint
                val utxoEntry = entry.utxoEntry
                val scriptPublicKeyHex = utxoEntry.scriptPublicKey.scriptPublicKey.trim()
                if (outpoint.transactionId.length != 64 || scriptPublicKeyHex.isBlank()) {
                    return@mapNotNull null
                }
                if (utxoEntry.covenantId.isNotBlank()) return@mapNotNull null
                NativeKaspaUtxo(
                    outpoint.transactionId,
                    outpoint.index.toUInt(),
                    utxoEntry.amount.toULong(),
                    utxoEntry.blockDaaScore.toULong(),
                    utxoEntry.isCoinbase,
                    scriptPublicKeyHex,
                )
            }
        }

        /**
         * Matches keywords case-insensitively across all collected failures and adds at most one
         * reason per keyword group. If nothing matches, the parenthetical is omitted. For example,
         * failures containing DEADLINE_EXCEEDED and "Unable to resolve host" produce both the
         * timeout reason and the DNS reason, joined with a comma.
         */
        internal fun compactFailureMessage(failures: List<String>): String {
            val combined = failures.joinToString(" ").lowercase(Locale.ROOT)
            val reasons = buildList {
                if (
                    "resource_exhausted" in combined ||
                    "full capacity" in combined
                ) {
                    add("AlneMex-Node ist ausgelastet")
                }
                if ("deadline_exceeded" in combined || "timed out" in combined) {
                    add("Node-Pool antwortet nicht schnell genug")
                }
                if ("unable to resolve host" in combined) {
                    add("DNS-Aufloesung einzelner Nodes fehlgeschlagen")
                }
                if (
                    "orphan where orphan is disallowed" in combined
                ) {
                    add("Vorgaenger-Transaktion ist bei einzelnen Nodes noch nicht bekannt")
                }
            }
            val detail = reasons
                .distinct()
                .takeIf { it.isNotEmpty() }
                ?.joinToString(", ")
                ?.let { " ($it)" }
                .orEmpty()

            return "Kaspa-gRPC-Broadcast ist aktuell nicht erreichbar$detail. Nachricht bleibt in der Warteschlange."
        }

        fun parseConfiguredEndpoints(
            value: String = "n.seeder2.kaspad.net:16110,n.seeder3.kaspad.net:16110,n.seeder4.kaspad.net:16110,n.seeder1.kaspad.net:16110,kaspadns.kaspacalc.net:16110,n-mainnet.kaspa.ws:16110,kaspa.aspectron.org:16110",
        ): List<KaspaGrpcEndpoint> {
            return value.split(',')
                .mapNotNull { raw ->
                    val item = raw.trim().removePrefix("grpc://")
                    val separator = item.lastIndexOf(':')
                    if (separator <= 0 || separator == item.lastIndex) return@mapNotNull null
                    val host = item.substring(0, separator)
                        .trim()
                        .removeSurrounding("[", "]")
                    val port = item.substring(separator + 1).trim().toIntOrNull()
                    if (host.isBlank() || port == null || port !in 1..65535) return@mapNotNull null
                    KaspaGrpcEndpoint(host = host, port = port)
                }
        }
    }
}
