/*
 * Builds a queue on a dispatcher, IO by default, and returns it. If the factory produced a queue
 * but `withContext` then throws, for example because the caller was cancelled, that queue is shut
 * down before the error is rethrown.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <Queue : ChatVideoExportCommandQueue> createChatVideoExportCommandQueueOffMain(
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    factory: () -> Queue,
): Queue {
    var unclaimedQueue: Queue? = null
    return try {
        withContext(dispatcher) {
            factory().also { queue ->
                unclaimedQueue = queue
            }
        }.also {
            // Cleared once the queue is returned, so the catch never shuts down a queue the caller
            // received.
            unclaimedQueue = null
        }
    } catch (error: Throwable) {
        unclaimedQueue?.let { runCatching { it.shutdown() } }
        throw error
    }
}
