/*
 * Runs a single export attempt. It queues the engine start, then suspends until the listener
 * reports completion or an error, or until the timeout expires. On a timeout or on coroutine
 * cancellation, an engine cancel is queued without waiting for it. Two atomic flags are shared by
 * the start command, the listener and the cancel path, so `onEngineSettled` runs at most once
 * whichever path ends first.
 */
package com.alnemex.android.ui.wallet

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal class ChatVideoExportAttemptController(
    private val commandQueue: ChatVideoExportCommandQueue,
    private val engine: ChatVideoExportEngine,
    private val timeoutMillis: Long,
    private val onProgress: (Float) -> Unit,
    private val onEngineSettled: () -> Unit,
) {
    /**
     * The path that wins `compareAndSet(false, true)` runs `onEngineSettled`.
     */
    private val engineSettled = AtomicBoolean(false)
    /**
     * Set when a timeout or cancellation happens; a start command that runs afterwards skips
     * `engine.start`.
     */
    private val cancelRequested = AtomicBoolean(false)

    suspend fun awaitResult(): ChatVideoExportAttemptResult {
        // A zero or negative timeout becomes 1 ms.
        val result = withTimeoutOrNull(timeoutMillis.coerceAtLeast(1L)) {
            suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { requestCancelWithoutWaiting() }

                val dispatched = commandQueue.dispatch {
                    // Cancel arrived before the start ran: the engine never started, so it is only
                    // settled.
                    if (cancelRequested.get()) {
                        settleEngineOnce()
                        return@dispatch
                    }

                    try {
                        val listener = object : ChatVideoExportEngine.Listener {
                            override fun onProgress(fraction: Float) {
                                // Callback exceptions are swallowed, and the fraction is clamped,
                                // so 1.3 becomes 1.
                                runCatching {
                                    this@ChatVideoExportAttemptController.onProgress(fraction.coerceIn(0f, 1f))
                                }
                            }

                            override fun onCompleted() {
                                finish(continuation, ChatVideoExportAttemptResult.Completed)
                            }

                            override fun onError(cause: Throwable) {
                                finish(continuation, ChatVideoExportAttemptResult.Failed(cause))
                            }
                        }
                        // The outcome arrives only through the listener.
                        engine.start(listener)
                    } catch (error: Throwable) {
                        finish(
                            continuation = continuation,
                            result = ChatVideoExportAttemptResult.Failed(error),
                        )
                    }
                }

                // The queue rejected the start command, giving a failure with a null cause.
                if (!dispatched) {
                    finish(
                        continuation = continuation,
                        result = ChatVideoExportAttemptResult.Failed(),
                    )
                }
            }
        }

        // Null only after a timeout, reported as a watchdog failure carrying the timeout.
        return result ?: run {
            requestCancelWithoutWaiting()
            ChatVideoExportAttemptResult.Failed(
                ChatVideoTranscodeWatchdogException(timeoutMillis),
            )
        }
    }

    private fun finish(
        continuation: CancellableContinuation<ChatVideoExportAttemptResult>,
        result: ChatVideoExportAttemptResult,
    ) {
        settleEngineOnce()
        // A second terminal callback, or one arriving after a timeout, is ignored instead of
        // resuming twice.
        if (continuation.isActive) continuation.resume(result)
    }

    private fun settleEngineOnce() {
        if (!engineSettled.compareAndSet(false, true)) return
        runCatching(onEngineSettled)
        commandQueue.shutdown()
    }

    private fun requestCancelWithoutWaiting() {
        if (!cancelRequested.compareAndSet(false, true)) return

        val cancelDispatched = commandQueue.dispatch {
            try {
                if (!engineSettled.get()) {
                    engine.cancel()
                }
            } finally {
                // If the listener already settled, the callback is not repeated, but shutdown
                // still runs.
                if (engineSettled.compareAndSet(false, true)) {
                    runCatching(onEngineSettled)
                }
                commandQueue.shutdown()
            }
        }
        // The queue rejected the cancel, so settle here if no other path did.
        if (!cancelDispatched && engineSettled.compareAndSet(false, true)) {
            runCatching(onEngineSettled)
            commandQueue.shutdown()
        }
    }
}
