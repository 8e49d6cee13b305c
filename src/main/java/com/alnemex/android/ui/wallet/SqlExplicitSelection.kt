/*
 * Keeps an explicit selection of SQL-backed items within a fixed count, maps selection keys back
 * to rendered items, and resolves the chosen inputs one at a time, stopping at the first failure
 * with a progress text.
 */
package com.alnemex.android.ui.wallet

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal const val MaximumExplicitSqlSelectionCount: Int = 32

/**
 * Because the key includes the revision, the same source at a new revision gives a different key.
 */
internal fun sqlExplicitSelectionKey(
    sourceKind: String,
    sourceId: String,
    sourceRevision: String,
): String = "$sourceKind:$sourceId:$sourceRevision"

internal fun toggleBoundedSqlSelection(
    current: Set<String>,
    key: String,
    maximumCount: Int = MaximumExplicitSqlSelectionCount,
): Set<String> {
    require(maximumCount > 0)
    require(current.size <= maximumCount) { "Explicit SQL selection exceeds its hard limit." }
    val next = current.toCollection(linkedSetOf())
    // Removing a present key always succeeds, but an absent key is added only below the limit, so
    // a toggle at 32 of 32 leaves the set unchanged.
    if (!next.remove(key) && next.size < maximumCount) next += key
    return next
}

internal fun <T> exactSelectedSqlItems(
    renderedItems: List<T>,
    selectedKeys: Set<String>,
    keyOf: (T) -> String,
    maximumCount: Int = MaximumExplicitSqlSelectionCount,
): List<T> {
    require(maximumCount > 0)
    require(selectedKeys.size <= maximumCount)
    if (selectedKeys.isEmpty() || renderedItems.isEmpty()) return emptyList()
    // Keeps rendered order and the first item for each key, and drops selected keys that are not
    // rendered.
    return renderedItems.asSequence()
        .distinctBy(keyOf)
        .filter { keyOf(it) in selectedKeys }
        .toList()
        .also { check(it.size <= maximumCount) }
}

/**
 * For inputs a, b and c where b fails, completed holds only a's output and failedInputIndex is 1;
 * if all succeed, the index is null.
 */
internal suspend fun <I, O> resolveSequentialExplicitSelection(
    inputs: List<I>,
    resolver: suspend (I) -> O?,
): SequentialExplicitResolutionResult<O> {
    val resolved = ArrayList<O>(inputs.size)
    for ((index, input) in inputs.withIndex()) {
        currentCoroutineContext().ensureActive()
        // Cancellation propagates; any other failure or a null result stops at this index.
        val output = try {
            resolver(input)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return SequentialExplicitResolutionResult(
            requestedCount = inputs.size,
            completed = resolved,
            failedInputIndex = index,
        )
        resolved += output
    }
    return SequentialExplicitResolutionResult(
        requestedCount = inputs.size,
        completed = resolved,
        failedInputIndex = null,
    )
}

internal fun explicitResolutionFailureText(
    completedCount: Int,
    requestedCount: Int,
    failureText: String,
): String = "$completedCount/$requestedCount · $failureText"
