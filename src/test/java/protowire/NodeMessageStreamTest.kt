/*
 * Starts a gRPC server over OkHttp on a loopback port chosen by the OS, serving an RPC service
 * whose message stream answers each request with the request's id and a string built from the
 * decoded transaction. A client stream then sends one SubmitTransaction request, with its
 * transaction built from JSON by KaspaProtowireMapper.transactionFromJson. A CompletableFuture
 * hands the first reply from the gRPC callback thread to the test thread, which checks the echoed
 * id, the payload case and the echoed string. Last, with no network involved, the mapper must
 * reject the same JSON when the outpoint id is in uppercase hex.
 */
package protowire

import com.alnemex.android.wallet.KaspaProtowireMapper
import io.grpc.InsecureChannelCredentials
import io.grpc.InsecureServerCredentials
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.okhttp.OkHttpServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeMessageStreamTest {
    /**
     * 64 lowercase hex characters, so 32 bytes; the uppercase copy of this same id is the case the
     * mapper must refuse.
     */
    private val txId = "ab".repeat(32)

    /**
     * Only the outpoint id varies between calls. The storageMass of 900 comes back inside the
     * reply, so the expected answer is this id followed by ":900".
     */
    private fun transactionJson(previousTxId: String) = """
        {"version": 1, "lockTime": 0, "subnetworkId": "${"00".repeat(20)}", "gas": 0, "payload": "",
         "storageMass": 900,
         "inputs": [{"previousOutpoint": {"transactionId": "$previousTxId", "index": 1},
                     "signatureScript": "41ff", "sequence": 0, "sigOpCount": 0, "computeBudget": 10}],
         "outputs": [{"amount": 5000, "scriptPublicKey": {"version": 0, "scriptPublicKey": "20aa"},
                      "covenant": {"authorizingInput": 0, "covenantId": "${"cd".repeat(32)}"}}]}
    """.trimIndent()

    @Test
    fun submitRequestTravelsTheMessageStreamAndUppercaseTxIdIsRefused() {
        // The node stand-in answers each request on the stream with the id it was sent and the
        // transaction's first input id read back from the decoded request.
        val node = object : RPCGrpc.RPCImplBase() {
            override fun messageStream(
                responseObserver: StreamObserver<Messages.KaspadResponse>,
            ): StreamObserver<Messages.KaspadRequest> = object : StreamObserver<Messages.KaspadRequest> {
                override fun onNext(request: Messages.KaspadRequest) {
                    // Read without checking the payload case or the input count, since this test
                    // sends only submit requests whose transaction has exactly one input.
                    val tx = request.submitTransactionRequest.transaction
                    responseObserver.onNext(
                        Messages.KaspadResponse.newBuilder()
                            .setId(request.id)
                            .setSubmitTransactionResponse(
                                Rpc.SubmitTransactionResponseMessage.newBuilder()
                                    .setTransactionId(tx.getInputs(0).previousOutpoint.transactionId + ":" + tx.storageMass)
                                    .build(),
                            )
                            .build(),
                    )
                }

                override fun onError(t: Throwable) = Unit

                // Closing the response side when the client half-closes lets the call end
                // normally.
                override fun onCompleted() = responseObserver.onCompleted()
            }
        }
        // Port 0 lets the OS choose a free port; server.port gives the real port after start().
        val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        val server = OkHttpServerBuilder.forPort(loopback, InsecureServerCredentials.create())
            .addService(node).build().start()
        val channel = OkHttpChannelBuilder.forAddress("127.0.0.1", server.port, InsecureChannelCredentials.create())
            .build()
        try {
            val request = Messages.KaspadRequest.newBuilder()
                .setId(42L)
                .setSubmitTransactionRequest(
                    Rpc.SubmitTransactionRequestMessage.newBuilder()
                        .setTransaction(KaspaProtowireMapper.transactionFromJson(transactionJson(txId)))
                        .setAllowOrphan(false)
                        .build(),
                )
                .build()
            // Completed by the first response or failed by a stream error, so get() either returns
            // the reply, throws, or times out after 5 seconds.
            val reply = CompletableFuture<Messages.KaspadResponse>()
            // The deadline limits the whole streaming call to 5 seconds, so a server that never
            // answers fails the test instead of hanging it.
            val requests = RPCGrpc.newStub(channel).withDeadlineAfter(5, TimeUnit.SECONDS)
                .messageStream(object : StreamObserver<Messages.KaspadResponse> {
                    override fun onNext(value: Messages.KaspadResponse) {
                        reply.complete(value)
                    }

                    override fun onError(t: Throwable) {
                        reply.completeExceptionally(t)
                    }

                    override fun onCompleted() = Unit
                })
            requests.onNext(request)
            val response = reply.get(5, TimeUnit.SECONDS)
            // Half-closes only after the reply has arrived; the server answers by completing its
            // side.
            requests.onCompleted()

            assertEquals(42L, response.id)
            assertEquals(Messages.KaspadResponse.PayloadCase.SUBMITTRANSACTIONRESPONSE, response.payloadCase)
            assertEquals("$txId:900", response.submitTransactionResponse.transactionId)
            assertFalse(response.submitTransactionResponse.hasError())
        } finally {
            // Runs even when an assertion fails, so the channel and the server are always shut
            // down.
            channel.shutdownNow()
            server.shutdownNow()
        }

        // The harmless mistake: an outpoint id in uppercase hex is not the canonical spelling.
        val error = assertThrows(IllegalArgumentException::class.java) {
            // The mapper rejects the transaction itself, before any request is built.
            KaspaProtowireMapper.transactionFromJson(transactionJson(txId.uppercase()))
        }
        assertEquals("Outpoint transaction id is not canonical", error.message)
    }
}
