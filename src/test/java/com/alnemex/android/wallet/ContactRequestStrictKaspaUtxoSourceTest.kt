/*
 * Checks that ContactRequestStrictKaspaUtxoSource falls back from a gRPC node client that cannot
 * connect to a REST client. It also checks that the reserved-outpoint predicate filters what the
 * REST answer returns. A JDK HttpServer on an ephemeral port serves one fixed JSON list for every
 * path and records the raw path it was asked for. The gRPC client is pinned to a closed local port
 * with strict validation. The assertions cover address trimming, percent-encoding in the request
 * path and the single UTXO left after filtering.
 */
package com.alnemex.android.wallet

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactRequestStrictKaspaUtxoSourceTest {
    @Test
    fun unreachableFixedNodeFallsBackToRestAndSkipsReservedOutpoint() = runBlocking {
        // These are two distinct 32-byte transaction ids in hex. Only the first one is matched by
        // the reserved predicate.
        val reservedTx = "aa".repeat(32)
        val freeTx = "bb".repeat(32)
        // The reserved entry carries only its outpoint. The free entry has a full utxoEntry, with
        // its amount and DAA score as decimal strings.
        val body = """[
            {"outpoint":{"transactionId":"$reservedTx","index":0}},
            {"outpoint":{"transactionId":"$freeTx","index":1},"utxoEntry":{"amount":"250000000",
             "scriptPublicKey":{"scriptPublicKey":"0000204f1b"},"blockDaaScore":"77","isCoinbase":false}}
        ]"""
        // This stays empty unless the fallback actually reaches the server, in which case the path
        // assertion fails.
        var requestedPath = ""
        val rest = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                requestedPath = exchange.requestURI.rawPath
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // The node setting names a port on this machine where nothing listens.
        val closedPort = ServerSocket(0).use { it.localPort }
        try {
            val source = ContactRequestStrictKaspaUtxoSource(
                primary = KaspaGrpcNodeClient(
                    endpoints = emptyList(),
                    bootstrapEndpoint = null,
                    gatewayClient = null,
                    settingsProvider = {
                        KaspaNodeClientSettings(KaspaNodeConnectionMode.FixedEndpoint, "grpc://localhost:$closedPort")
                    },
                    strictUtxoValidation = true,
                ),
                fallback = KaspaRestClient(baseUrl = "http://localhost:${rest.address.port}", strictUtxoValidation = true),
            )

            // The address has surrounding spaces. The predicate reserves only index 0 of the first
            // id, so the entry at index 1 of the other id passes.
            val utxos = source.fetchUtxos(" kaspa:qpeer ") { tx, index -> tx == reservedTx && index == 0u }

            // The address reaches the URL trimmed, with its colon percent-encoded as %3A.
            assertEquals("/addresses/kaspa%3Aqpeer/utxos", requestedPath)
            assertEquals(1, utxos.size)
            assertEquals(freeTx, utxos.single().transactionIdHex)
            assertEquals(250_000_000uL, utxos.single().amountSompi)
            // The wire value 0000204f1b is expected back without its first four hex digits.
            assertEquals("204f1b", utxos.single().scriptPublicKeyHex)
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges to finish.
            rest.stop(0)
        }
    }
}
