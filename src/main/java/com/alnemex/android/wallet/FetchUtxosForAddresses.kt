/*
 * Fetches the unspent outputs of the given addresses after trimming them and dropping blank
 * entries. Unless strict validation is on, a configured gateway is asked first. Otherwise, or if
 * the gateway call fails, a GetUtxosByAddresses request goes out with node failover, and its
 * entries are parsed.
 */
package com.alnemex.android.wallet

import android.util.Log
import com.alnemex.android.core.NativeKaspaUtxo
import java.io.IOException
import protowire.Messages
import protowire.Rpc

private suspend fun KaspaGrpcNodeClient.fetchUtxosForAddresses(
    addresses: List<String>,
    isReservedOutpoint: (txid: String, index: UInt) -> Boolean,
): List<NativeKaspaUtxo> {
    val cleanAddresses = addresses
        .map { address -> address.trim() }
        .filter { it.isNotEmpty() }
    // Empty or blank-only input, e.g. [" ", ""], fails here with IllegalArgumentException before
    // any network call.
    require(cleanAddresses.isNotEmpty()) { "Kaspa-Adresse fehlt." }
    // Without strict validation the gateway is tried first; on failure the node RPC is used.
    if (!strictUtxoValidation) {
        // The local copy lets the smart cast to non-null hold for the call below.
        val gatewayClient = gatewayClient
        if (gatewayClient != null) {
            // On success, onSuccess returns from the whole function; a failure is only logged and
            // falls through to the node request.
            runCatching { gatewayClient.fetchUtxos(cleanAddresses) }
                .onFailure { error ->
                    Log.w(
                        "AlneMexKaspaNode",
                        "op=${KaspaNodeOperation.GetUtxos} endpoint=alnemex-node-gateway failed=${error.javaClass.simpleName}: ${error.message.orEmpty()}",
                    )
                }
                .onSuccess { return it }
        }
    }
    val response =
        sendWithFailover(
            operation = KaspaNodeOperation.GetUtxos,
            requestTimeoutMillis = requestTimeoutMillis,
            expectedPayload = Messages.KaspadResponse.PayloadCase.GETUTXOSBYADDRESSESRESPONSE,
        ) { requestId ->
            Messages.KaspadRequest.newBuilder()
                .setId(requestId)
                .setGetUtxosByAddressesRequest(
                    Rpc.GetUtxosByAddressesRequestMessage.newBuilder()
                        .addAllAddresses(cleanAddresses)
                        .build(),
                )
                .build()
        }
    val message = response.getUtxosByAddressesResponse
    message.errorMessageOrNull()?.let { throw IOException(it) }
    // The shared parser receives the strict flag and the reserved-outpoint predicate along with
    // the raw entries.
    return KaspaGrpcNodeClient.parseUtxoEntries(
        entries = message.entriesList,
        strictUtxoValidation = strictUtxoValidation,
        isReservedOutpoint = isReservedOutpoint,
    )
}
