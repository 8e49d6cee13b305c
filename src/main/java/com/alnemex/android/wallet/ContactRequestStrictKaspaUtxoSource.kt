/*
 * Fetches Kaspa UTXOs with strict validation, trying a gRPC node client first and a REST client as
 * fallback.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeKaspaUtxo

internal class ContactRequestStrictKaspaUtxoSource(
    private val primary: KaspaGrpcNodeClient = KaspaGrpcNodeClient(gatewayClient = null, strictUtxoValidation = true),
    private val fallback: KaspaRestClient = KaspaRestClient(strictUtxoValidation = true),
    private val primaryTimeoutMillis: Long = 5_000L,
    private val fallbackTimeoutMillis: Long = 12_000L,
) {
    /**
     * Builds a fresh FallbackKaspaUtxoSource per call. Each adapter passes the caller's
     * isReservedOutpoint predicate through to its client, and the source gets the primary and
     * fallback timeouts, 5,000 and 12,000 ms by default.
     */
    suspend fun fetchUtxos(address: String, isReservedOutpoint: (String, UInt) -> Boolean): List<NativeKaspaUtxo> =
        FallbackKaspaUtxoSource(
            primary = object : KaspaUtxoSource {
                override suspend fun fetchUtxos(address: String): List<NativeKaspaUtxo> =
                    primary.fetchUtxos(address, isReservedOutpoint)
            },
            fallback = object : KaspaUtxoSource {
                override suspend fun fetchUtxos(address: String): List<NativeKaspaUtxo> =
                    fallback.fetchUtxos(address, isReservedOutpoint)
            },
            primaryTimeoutMillis = primaryTimeoutMillis,
            fallbackTimeoutMillis = fallbackTimeoutMillis,
        ).fetchUtxos(address)
}
