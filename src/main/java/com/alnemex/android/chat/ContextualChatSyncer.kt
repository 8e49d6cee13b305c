package com.alnemex.android.chat

import java.util.concurrent.CancellationException

/**
 * Throws CancellationException so coroutine callers treat a stale wallet scope as cancellation,
 * not as an error.
 */
internal fun requirePeerScopeCurrent(scopeIsCurrent: () -> Boolean) {
    if (!scopeIsCurrent()) {
        throw CancellationException("Contextual peer sync belongs to an inactive wallet scope.")
    }
}

/**
 * Unlike runCatching, this rethrows cancellation instead of wrapping it in a failed Result.
 */
private suspend fun <T> runSuspendCatchingPreservingCancellation(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (cause: CancellationException) {
    throw cause
} catch (cause: Throwable) {
    Result.failure(cause)
}

internal fun emptyIndexerChatSnapshot(): IndexerChatSnapshot = IndexerChatSnapshot(
    contextualMessages = emptyList(),
    senderAliases = emptyList(),
    recentPayments = emptyList(),
    contextualPayments = emptyList(),
)

/**
 * Adds the counts field by field, for example fetched 3 + 2 = 5.
 */
internal operator fun ContextualChatSyncResult.plus(
    other: ContextualChatSyncResult,
): ContextualChatSyncResult = ContextualChatSyncResult(
    fetched = fetched + other.fetched,
    inserted = inserted + other.inserted,
    observedAliases = observedAliases + other.observedAliases,
)
