/*
 * Bridges a gRPC response stream to one deferred. The first response whose id matches the request
 * completes it, and an error or stream end before that fails it.
 */
package com.alnemex.android.wallet

import io.grpc.stub.StreamObserver
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import protowire.Messages

private class RequestOnceResponseObserver(
    private val request: Messages.KaspadRequest,
    private val result: CompletableDeferred<Messages.KaspadResponse>,
) : StreamObserver<Messages.KaspadResponse> {
    override fun onNext(value: Messages.KaspadResponse) {
        // Only the response matching our request id completes the call.
        if (value.id != request.id) return
        // The isCompleted checks keep the first outcome, so later responses, errors or completion
        // are ignored.
        if (!result.isCompleted) {
            result.complete(value)
        }
    }

    override fun onError(t: Throwable) {
        if (!result.isCompleted) {
            result.completeExceptionally(t)
        }
    }

    override fun onCompleted() {
        if (!result.isCompleted) {
            // A stream that ends without a matching response is treated as a failure, so awaiters
            // do not hang.
            result.completeExceptionally(IOException("Kaspa gRPC stream closed before response."))
        }
    }
}
