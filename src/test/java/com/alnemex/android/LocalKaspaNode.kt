/*
 * A gRPC server on a free loopback port that answers the node's bidirectional message stream. Each
 * request gets one response carrying the request's id. UTXO queries return one output per funded
 * address, submissions are recorded, and every other request gets a GetInfo reply marked synced
 * and indexed. Tests connect through endpoint, read submitted after sending, and call close to
 * stop the server at once.
 */
package com.alnemex.android

import com.alnemex.android.core.NativeAlneMexCore
import io.grpc.InsecureServerCredentials
import io.grpc.okhttp.OkHttpServerBuilder
import io.grpc.stub.StreamObserver
import java.security.MessageDigest
import protowire.Messages.KaspadRequest
import protowire.Messages.KaspadResponse
import protowire.RPCGrpc
import protowire.Rpc

/**
 * A loopback Kaspa node for tests on the node's message stream: each address in [funds] holds one
 * spendable output of that many sompi, and each submitted transaction is kept in [submitted] and
 * answered with an id hashed from it.
 */
class LocalKaspaNode(private val funds: Map<String, Long>) : AutoCloseable {
    /**
     * Appended under a lock on the list itself, since requests arrive on the server's threads.
     */
    val submitted = mutableListOf<Rpc.RpcTransaction>()
    /**
     * Port 0 lets the system pick a free port. start() runs in the initializer, so the server is
     * listening once the constructor returns, with no TLS.
     */
    private val server = OkHttpServerBuilder.forPort(0, InsecureServerCredentials.create())
        .addService(object : RPCGrpc.RPCImplBase() {
            override fun messageStream(responses: StreamObserver<KaspadResponse>) = object : StreamObserver<KaspadRequest> {
                // Answers on the same stream, one response per request, in arrival order.
                override fun onNext(request: KaspadRequest) = responses.onNext(answer(request))
                // Client errors are ignored, and the response side is left open.
                override fun onError(t: Throwable) = Unit
                override fun onCompleted() = responses.onCompleted()
            }
        })
        .build()
        .start()
    /**
     * This is declared after server, so the port is already bound when this initializer reads it.
     */
    val endpoint = "grpc://localhost:${server.port}"

    private fun answer(request: KaspadRequest): KaspadResponse {
        // Copying request.id lets the client match the response to its request.
        val response = KaspadResponse.newBuilder().setId(request.id)
        when (request.payloadCase) {
            // Addresses missing from funds are dropped, so an unfunded address yields no entries.
            // Each funded address gets an outpoint made of the SHA-256 of the address and index 0,
            // its amount, DAA score 1, and the script the native core derives from the address.
            KaspadRequest.PayloadCase.GETUTXOSBYADDRESSESREQUEST -> response.setGetUtxosByAddressesResponse(
                Rpc.GetUtxosByAddressesResponseMessage.newBuilder().addAllEntries(
                    request.getUtxosByAddressesRequest.addressesList.filter { it in funds }.map { address ->
                        Rpc.RpcUtxosByAddressesEntry.newBuilder()
                            .setOutpoint(Rpc.RpcOutpoint.newBuilder().setTransactionId(hash(address)).setIndex(0))
                            .setUtxoEntry(
                                Rpc.RpcUtxoEntry.newBuilder().setAmount(funds.getValue(address)).setBlockDaaScore(1)
                                    .setScriptPublicKey(Rpc.RpcScriptPublicKey.newBuilder().setScriptPublicKey(NativeAlneMexCore.kaspaScriptPublicKeyHex(address))),
                            ).build()
                    },
                ),
            )
            KaspadRequest.PayloadCase.SUBMITTRANSACTIONREQUEST -> {
                val transaction = request.submitTransactionRequest.transaction
                synchronized(submitted) { submitted += transaction }
                // The id is the SHA-256 of the transaction's protobuf text, so submitting an
                // identical transaction again gives the same id.
                response.setSubmitTransactionResponse(Rpc.SubmitTransactionResponseMessage.newBuilder().setTransactionId(hash(transaction.toString())))
            }
            else -> response.setGetInfoResponse(Rpc.GetInfoResponseMessage.newBuilder().setIsSynced(true).setIsUtxoIndexed(true))
        }
        return response.build()
    }

    /**
     * Lowercase hex of SHA-256 over the UTF-8 bytes of the text, always 64 characters.
     */
    private fun hash(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    override fun close() {
        // shutdownNow cancels calls in progress instead of waiting for them to finish.
        server.shutdownNow()
    }
}
