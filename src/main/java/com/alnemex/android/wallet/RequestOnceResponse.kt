/*
 * Suspends until the deferred completes, then returns its response or rethrows its failure.
 */
package com.alnemex.android.wallet

import kotlinx.coroutines.CompletableDeferred
import protowire.Messages

private suspend fun awaitRequestOnceResponse(
    result: CompletableDeferred<Messages.KaspadResponse>,
): Messages.KaspadResponse = result.await()
