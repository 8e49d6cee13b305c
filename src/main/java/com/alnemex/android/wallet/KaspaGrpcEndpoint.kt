package com.alnemex.android.wallet

/**
 * Holds a gRPC host and port; `key` joins them, e.g. "localhost:8080".
 */
data class KaspaGrpcEndpoint(val host: String, val port: Int) {
    val key: String = "$host:$port"
}
