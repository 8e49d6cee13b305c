package com.alnemex.android.ui.wallet

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val voiceProximityNearDebounceMillis = 120L

internal val processChatAttachmentResolutionSingleFlight = ChatAttachmentResolutionSingleFlight()

fun shouldPreserveActiveBluetoothVoiceRoute(
    manual: Boolean,
    hasActiveBluetoothOutput: Boolean
): Boolean = !manual && hasActiveBluetoothOutput

fun isOwnedCancelledSqlAttachmentMaterialization(
    materializationStatus: String?,
    localPath: String?,
    previewPath: String?,
    materializationError: String?,
    snapshot: ChatAttachmentResolutionRollbackSnapshot
): Boolean {
    val normalizedStatus = (materializationStatus ?: "").trim().lowercase(Locale.ROOT)
    // A blank snapshot preview counts as null, so it matches only a null current preview.
    val rollbackPreviewPath = snapshot.previewPath?.trim()?.takeIf { it.isNotEmpty() }
    // A null or unknown status falls to false.
    val ownsIntermediateState = when (normalizedStatus) {
        "resolving" ->
            localPath == null
        "materializing_preview" ->
            localPath?.isNotBlank() == true
        else -> false
    }
    return ownsIntermediateState &&
        previewPath == rollbackPreviewPath &&
        materializationError == null
}

// Runs the settlement on IO without being interrupted by cancellation, then rethrows any cancellation that happened meanwhile.
suspend fun <T> completeChatAttachmentSettlement(settle: suspend () -> T): T =
    run {
        // A caller that is already cancelled never starts the settlement.
        coroutineContext.ensureActive()
        withContext(NonCancellable + Dispatchers.IO) { settle() }
            .also { coroutineContext.ensureActive() }
    }

suspend fun <T> withChatAttachmentResolutionCancellationRollback(
    rollback: suspend () -> Unit,
    resolve: suspend () -> T
): T {
    return try {
        resolve()
    } catch (cancellation: CancellationException) {
        // NonCancellable lets the rollback suspend even though the job is already cancelled; a
        // rollback failure is attached as suppressed, and the cancellation still propagates.
        withContext(NonCancellable) {
            runCatching { rollback() }
                .onFailure(cancellation::addSuppressed)
        }
        throw cancellation
    }
}

suspend fun <T, P> resolveAttachmentWithJoinedProgress(
    resolve: suspend ((P) -> Unit) -> T,
    onProgress: suspend (P) -> Unit
): T {
    val progress = Channel<P>(Channel.UNLIMITED)
    return coroutineScope {
        val consumer = launch {
            for (value in progress) {
                onProgress(value)
            }
        }
        // All queued progress is delivered before returning or rethrowing.
        val result = try {
            // The channel is unbounded, so sending never suspends or drops a value while it is
            // open; once it is closed, later sends fail silently.
            resolve { value ->
                progress.trySend(value)
            }
        } catch (cause: Throwable) {
            // Closing and then joining lets the consumer drain every queued value before the
            // failure is rethrown.
            progress.close()
            consumer.join()
            throw cause
        }
        progress.close()
        consumer.join()
        result
    }
}
