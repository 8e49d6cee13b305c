/*
 * Holds the node connection mode and a fixed gRPC endpoint string, and derives a normalized copy
 * and the parsed fixed endpoint from them.
 */
package com.alnemex.android.wallet

data class KaspaNodeClientSettings(
    val mode: KaspaNodeConnectionMode = KaspaNodeConnectionMode.Pool,
    val fixedGrpcEndpoint: String = "",
) {
    /**
     * Trims the endpoint; Automatic with a blank endpoint falls back to Pool, while FixedEndpoint
     * with a blank one is kept unchanged.
     */
    val normalized: KaspaNodeClientSettings
        get() {
            val endpoint = fixedGrpcEndpoint.trim()
            return copy(
                mode = if (mode == KaspaNodeConnectionMode.Automatic && endpoint.isBlank()) {
                    KaspaNodeConnectionMode.Pool
                } else {
                    mode
                },
                fixedGrpcEndpoint = endpoint,
            )
        }

    /**
     * First endpoint parsed from the raw string, or null when parsing yields none.
     */
    val fixedEndpoint: KaspaGrpcEndpoint?
        get() = KaspaGrpcNodeClient.parseConfiguredEndpoints(fixedGrpcEndpoint).firstOrNull()
}
