/*
 * Turns the callback-based Install Referrer connection into one suspending read that yields a
 * GrowthInstallReferrerReadResult. Each readOnce call builds a fresh connection from the factory
 * and starts it with a listener. It then suspends until the listener, a start failure or
 * cancellation settles the outcome, and once a connection exists it is closed on each settled
 * path. Outcomes that may succeed later map to RetryableUnavailable, and setup codes not listed
 * map to FinalUnavailable.
 */
package com.alnemex.android.growth

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class GooglePlayGrowthInstallReferrerReader private constructor(
    private val connectionFactory: () -> GrowthInstallReferrerConnection
) : GrowthInstallReferrerReader {
    constructor(context: Context) : this({
        val client = InstallReferrerClient.newBuilder(context.applicationContext).build()
        GooglePlayGrowthInstallReferrerConnection(client)
    })

    /**
     * Opens the private constructor so a caller can inject its own connection factory; the unused
     * Unit parameter keeps this signature distinct from the private one.
     */
    constructor(
        connectionFactory: () -> GrowthInstallReferrerConnection,
        testing: Unit
    ) : this(connectionFactory)

    override suspend fun readOnce(): GrowthInstallReferrerReadResult = suspendCancellableCoroutine { continuation ->
        val connection = runCatching(connectionFactory).getOrElse {
            continuation.resume(GrowthInstallReferrerReadResult.RetryableUnavailable)
            return@suspendCancellableCoroutine
        }
        // Whichever of finish or cancellation flips this first wins, so the connection is closed
        // once and the continuation resumed at most once.
        val completed = AtomicBoolean(false)

        fun finish(result: GrowthInstallReferrerReadResult) {
            if (!completed.compareAndSet(false, true)) return
            runCatching(connection::close)
            // A coroutine already cancelled is not resumed, though the connection is still closed
            // above.
            if (continuation.isActive) continuation.resume(result)
        }

        continuation.invokeOnCancellation {
            if (completed.compareAndSet(false, true)) runCatching(connection::close)
        }
        val listener = object : GrowthInstallReferrerConnectionListener {
            override fun onSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        val referrer = runCatching(connection::rawReferrer).getOrNull()
                        if (referrer == null) {
                            finish(GrowthInstallReferrerReadResult.RetryableUnavailable)
                        } else {
                            finish(GrowthInstallReferrerReadResult.Available(referrer))
                        }
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED,
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        finish(GrowthInstallReferrerReadResult.RetryableUnavailable)
                    }
                    else -> finish(GrowthInstallReferrerReadResult.FinalUnavailable)
                }
            }

            override fun onDisconnected() {
                finish(GrowthInstallReferrerReadResult.RetryableUnavailable)
            }
        }
        if (runCatching { connection.start(listener) }.isFailure) {
            finish(GrowthInstallReferrerReadResult.RetryableUnavailable)
        }
    }
}

/**
 * Reads Android Install Referrer only when explicitly invoked by the caller.
 */
