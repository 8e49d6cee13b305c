/*
 * Background loop that refreshes warm node health at most every five minutes while the app is in
 * the foreground. It sleeps on warmHealthWake until it is first woken, and again whenever
 * foreground is off or no client is registered. A wake during the wait only recomputes the wait.
 */
package com.alnemex.android.wallet

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun KaspaGrpcNodeClient.Companion.runWarmHealthLoop() {
    warmHealthWake.receive()
    while (true) {
        if (!warmHealthForeground.get()) {
            warmHealthWake.receive()
            continue
        }
        val now = System.currentTimeMillis()
        val lastRun = warmHealthLastRunAtMillis.get()
        // With no previous run it waits 1 s; otherwise, with the last run at 100,000 ms and now at
        // 250,000 ms, it waits 150,000 ms.
        val waitMillis = if (lastRun <= 0L) {
            1_000L
        } else {
            (lastRun + 300_000L - now).coerceAtLeast(0L)
        }
        if (waitMillis > 0L) {
            val wokeEarly = withTimeoutOrNull(waitMillis) {
                warmHealthWake.receive()
                true
            } == true
            if (!warmHealthForeground.get()) {
                warmHealthWake.receive()
                continue
            }
            if (wokeEarly && warmHealthLastRunAtMillis.get() > 0L) {
                continue
            }
        }
        val client = warmHealthClient.get()
        if (client == null) {
            warmHealthWake.receive()
            continue
        }
        runCatching { client.refreshWarmNodeHealth() }
            .onFailure { error ->
                if (error !is CancellationException) {
                    Log.w(
                        "AlneMexKaspaNode",
                        "op=WarmHealth failed=${error.javaClass.simpleName}: ${error.message.orEmpty()}",
                    )
                }
            }
        // Stamped even when the refresh failed, so failures also wait the full interval.
        warmHealthLastRunAtMillis.set(System.currentTimeMillis())
    }
}
