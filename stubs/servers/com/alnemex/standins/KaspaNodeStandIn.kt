/*
 * Stand-in for the Kaspa node in its three forms, all over one StandInLedger:
 * - kaspad's gRPC message stream (service protowire.RPC, MessageStream, plaintext) as the app's
 *   protowire.RPCGrpc stub calls it: getInfo, getUtxosByAddresses and submitTransaction;
 * - the node gateway https://node.gateway.example (/v1/node/utxos, submit-transaction, mempool, health);
 * - the Kaspa REST API https://api.kaspa.org and https://api-tn10.kaspa.org (address UTXOs and activity,
 *   an address's full transactions, submit, acceptance and one transaction).
 * Accepted transactions go straight into a block, so the mempool stays empty.
 */
package com.alnemex.standins

import com.alnemex.standins.StandInCrypto.hex
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import io.grpc.stub.StreamObserver
import org.json.JSONArray
import org.json.JSONObject
import protowire.Messages.KaspadRequest
import protowire.Messages.KaspadResponse
import protowire.RPCGrpc
import protowire.Rpc

class KaspaNodeStandIn(private val ledger: StandInLedger) : RPCGrpc.RPCImplBase() {
    override fun messageStream(responses: StreamObserver<KaspadResponse>): StreamObserver<KaspadRequest> =
        object : StreamObserver<KaspadRequest> {
            override fun onNext(request: KaspadRequest) {
                synchronized(responses) { responses.onNext(answer(request)) }
            }

            override fun onError(t: Throwable) = Unit

            override fun onCompleted() = synchronized(responses) { responses.onCompleted() }
        }

    private fun error(text: String) = Rpc.RPCError.newBuilder().setMessage(text).build()

    fun answer(request: KaspadRequest): KaspadResponse {
        val response = KaspadResponse.newBuilder().setId(request.id)
        when (request.payloadCase) {
            // getInfo gives fixed values here (mempool 0, synced, UTXO-indexed), where kaspad
            // reports its live state; p2pId, serverVersion and the notify and message-id flags
            // stay at their protobuf defaults.
            KaspadRequest.PayloadCase.GETINFOREQUEST -> response.setGetInfoResponse(
                Rpc.GetInfoResponseMessage.newBuilder().setMempoolSize(0).setIsSynced(true).setIsUtxoIndexed(true),
            )
            KaspadRequest.PayloadCase.GETUTXOSBYADDRESSESREQUEST -> {
                val message = Rpc.GetUtxosByAddressesResponseMessage.newBuilder()
                request.getUtxosByAddressesRequest.addressesList.forEach { address ->
                    if (StandInCrypto.scriptOf(address) == null) message.setError(error("Could not decode address $address"))
                    // Each entry's script version is fixed at 0, where kaspad returns the version
                    // stored with the UTXO.
                    ledger.utxos(address).forEach { utxo ->
                        message.addEntries(
                            Rpc.RpcUtxosByAddressesEntry.newBuilder()
                                .setOutpoint(Rpc.RpcOutpoint.newBuilder().setTransactionId(utxo.transactionId).setIndex(utxo.index))
                                .setUtxoEntry(
                                    Rpc.RpcUtxoEntry.newBuilder().setAmount(utxo.amount).setBlockDaaScore(utxo.daaScore)
                                        .setScriptPublicKey(Rpc.RpcScriptPublicKey.newBuilder().setVersion(0).setScriptPublicKey(hex(utxo.script))),
                                ),
                        )
                    }
                }
                response.setGetUtxosByAddressesResponse(message)
            }
            KaspadRequest.PayloadCase.SUBMITTRANSACTIONREQUEST -> {
                val submit = request.submitTransactionRequest
                val message = Rpc.SubmitTransactionResponseMessage.newBuilder()
                try {
                    message.setTransactionId(ledger.submit(fromRpc(submit.transaction), submit.allowOrphan))
                } catch (e: Exception) {
                    message.setError(error(e.message.orEmpty()))
                }
                response.setSubmitTransactionResponse(message)
            }
            else -> Unit
        }
        // Any other request kind comes back with only its id set and no payload, whereas kaspad
        // answers each RPC kind with its matching response message.
        return response.build()
    }

    private fun fromRpc(tx: Rpc.RpcTransaction) = StandInTx(
        version = tx.version,
        inputs = tx.inputsList.map {
            StandInTx.Input(
                it.previousOutpoint.transactionId.lowercase(), it.previousOutpoint.index,
                StandInCrypto.unhex(it.signatureScript), it.sequence, it.sigOpCount,
            )
        },
        outputs = tx.outputsList.map { StandInTx.Output(it.amount, it.scriptPublicKey.version, StandInCrypto.unhex(it.scriptPublicKey.scriptPublicKey)) },
        lockTime = tx.lockTime,
        subnetworkId = StandInCrypto.unhex(tx.subnetworkId.ifEmpty { "00".repeat(20) }),
        gas = tx.gas,
        payload = StandInCrypto.unhex(tx.payload),
    )

    companion object {
        // isCoinbase is always false and the script version always 0 here, whereas the Kaspa REST
        // API reports each UTXO's actual values.
        private fun utxoRow(utxo: StandInLedger.Utxo) = JSONObject()
            .put("address", utxo.address)
            .put("outpoint", JSONObject().put("transactionId", utxo.transactionId).put("index", utxo.index))
            .put(
                "utxoEntry",
                JSONObject().put("amount", utxo.amount.toString()).put("blockDaaScore", utxo.daaScore.toString()).put("isCoinbase", false)
                    .put("scriptPublicKey", JSONObject().put("version", 0).put("scriptPublicKey", hex(utxo.script))),
            )

        /** https://node.gateway.example: the node's calls over HTTPS; a refusal is {"ok":false,"error":…}. */
        fun gateway(ledger: StandInLedger) = HttpHandler { exchange ->
            val path = exchange.requestURI.path
            when {
                path == "/v1/node/utxos" -> {
                    val addresses = exchange.jsonBody().optJSONArray("addresses") ?: JSONArray()
                    val entries = JSONArray()
                    (0 until addresses.length()).flatMap { ledger.utxos(addresses.getString(it)) }.forEach { entries.put(utxoRow(it)) }
                    exchange.respond(200, JSONObject().put("ok", true).put("entries", entries))
                }
                path == "/v1/node/submit-transaction" -> {
                    val body = exchange.jsonBody()
                    submit(exchange, ledger, JSONObject(body.getString("transactionModelJson")), body.optBoolean("allowOrphan"))
                }
                path == "/v1/node/mempool" -> exchange.respond(200, JSONObject().put("ok", true).put("mempoolSize", 0))
                path == "/v1/node/health" -> exchange.respond(200, JSONObject().put("ok", true).put("isSynced", true).put("isUtxoIndexed", true))
                else -> exchange.respond(404, JSONObject().put("ok", false).put("error", "unknown path $path"))
            }
        }

        private fun submit(exchange: HttpExchange, ledger: StandInLedger, model: JSONObject, allowOrphan: Boolean) {
            try {
                val id = ledger.submit(StandInTx.fromJson(model), allowOrphan)
                exchange.respond(200, JSONObject().put("ok", true).put("transactionId", id))
            } catch (e: Exception) {
                exchange.respond(400, JSONObject().put("ok", false).put("error", e.message.orEmpty()))
            }
        }

        /** https://api.kaspa.org and https://api-tn10.kaspa.org: the REST forms the app falls back to. */
        fun rest(ledger: StandInLedger) = HttpHandler { exchange ->
            val path = exchange.requestURI.path
            val parts = path.trim('/').split('/')
            when {
                parts.size == 3 && parts[0] == "addresses" && parts[2] == "utxos" ->
                    exchange.respond(200, JSONArray().apply { ledger.utxos(parts[1]).forEach { put(utxoRow(it)) } })
                path == "/addresses/active" -> {
                    val addresses = exchange.jsonBody().optJSONArray("addresses") ?: JSONArray()
                    exchange.respond(
                        200,
                        JSONArray().apply {
                            for (k in 0 until addresses.length()) {
                                val last = ledger.lastActivity(addresses.getString(k))
                                put(JSONObject().put("address", addresses.getString(k)).put("active", last != null).put("lastTxBlockTime", last ?: JSONObject.NULL))
                            }
                        },
                    )
                }
                // Only transactions this address sent are listed, with three fields each; the REST
                // API's full-transactions also includes transactions that pay the address, and it
                // carries their inputs and outputs.
                parts.size == 3 && parts[0] == "addresses" && parts[2] == "full-transactions" -> {
                    val query = exchange.query()
                    val sent = ledger.accepted().filter { parts[1].equals(it.sender, ignoreCase = true) }.reversed()
                        .drop(query["offset"]?.toIntOrNull() ?: 0).take(query["limit"]?.toIntOrNull() ?: 50)
                    exchange.respond(
                        200,
                        JSONArray().apply {
                            sent.forEach { put(JSONObject().put("transaction_id", it.id).put("payload", hex(it.tx.payload)).put("block_time", it.blockTimeMillis)) }
                        },
                    )
                }
                path == "/transactions" && exchange.requestMethod == "POST" -> {
                    val body = exchange.jsonBody()
                    submit(exchange, ledger, body.getJSONObject("transaction"), body.optBoolean("allowOrphan"))
                }
                path == "/transactions/acceptance" -> {
                    val ids = exchange.jsonBody().optJSONArray("transactionIds") ?: JSONArray()
                    exchange.respond(
                        200,
                        JSONArray().apply {
                            for (k in 0 until ids.length()) {
                                val tx = ledger.acceptedTx(ids.getString(k))
                                val row = JSONObject().put("transactionId", ids.getString(k)).put("accepted", tx != null)
                                if (tx != null) row.put("acceptingBlockHash", tx.blockHash).put("acceptingBlueScore", tx.blueScore).put("acceptingTimestamp", tx.blockTimeMillis)
                                put(row)
                            }
                        },
                    )
                }
                parts.size == 2 && parts[0] == "transactions" -> {
                    val tx = ledger.acceptedTx(parts[1])
                    exchange.responseHeaders.add("Cache-Control", "no-store")
                    if (tx == null) {
                        exchange.respond(404, JSONObject().put("detail", "Transaction not found"))
                    } else {
                        val inputs = JSONArray().apply { tx.inputAddresses.forEach { put(JSONObject().put("previous_outpoint_address", it)) } }
                        // is_accepted is fixed to true for any transaction found, and each input
                        // carries only its previous address; the REST API also returns outputs,
                        // hashes and block data.
                        exchange.respond(
                            200,
                            JSONObject().put("transaction_id", tx.id).put("is_accepted", true).put("payload", hex(tx.tx.payload))
                                .put("block_time", tx.blockTimeMillis).put("inputs", inputs),
                        )
                    }
                }
                else -> exchange.respond(404, JSONObject().put("detail", "Not Found"))
            }
        }
    }
}
