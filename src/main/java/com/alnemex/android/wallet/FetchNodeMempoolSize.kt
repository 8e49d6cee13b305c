/*
 * Fetches the node's mempool size with a hedged GetInfo request, building a fresh request for each
 * request id, then reads mempoolSize from the reply.
 */
package com.alnemex.android.wallet

import java.io.IOException
import protowire.Messages
import protowire.Rpc

private suspend fun KaspaGrpcNodeClient.fetchNodeMempoolSize(): Long {
    val response =
        sendHedged(
            operation = KaspaNodeOperation.GetInfo,
            requestTimeoutMillis = requestTimeoutMillis,
            expectedPayload = Messages.KaspadResponse.PayloadCase.GETINFORESPONSE,
        ) { requestId ->
            Messages.KaspadRequest.newBuilder()
                .setId(requestId)
                .setGetInfoRequest(Rpc.GetInfoRequestMessage.getDefaultInstance())
                .build()
        }
    val info = response.getInfoResponse
    // A non-null error message aborts with IOException, so no size is returned for a failed call.
    info.errorMessageOrNull()?.let { throw IOException(it) }
    return info.mempoolSize
}
