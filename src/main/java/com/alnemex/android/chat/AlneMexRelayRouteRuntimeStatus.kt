/*
 * Keeps only the latest upload route in a volatile field. recordUpload overwrites it, snapshot
 * reads it, and clear resets it to null, which AlneMexRelayRuntimeSettings does whenever its
 * effective server or grant changes.
 */
package com.alnemex.android.chat

object AlneMexRelayRouteRuntimeStatus {
    @Volatile
    private var latestUpload: RelayRouteRuntimeSnapshot? = null

    fun recordUpload(
        endpoint: AlneMexRelayEndpointConfig,
        uploadUrl: String,
        elapsedMs: Double?
    ) {
        // routeKind falls back to region, then to "custom". For example, a blank routeKind with
        // region "eu" records "eu".
        latestUpload = RelayRouteRuntimeSnapshot(
            routeKind = endpoint.routeKind.ifBlank { endpoint.region.ifBlank { "custom" } },
            host = endpoint.displayHost,
            uploadUrl = uploadUrl,
            elapsedMs = elapsedMs,
            updatedAtMillis = System.currentTimeMillis(),
            usedEuBypass = endpoint.isEuBypassRoute
        )
    }

    fun snapshot(): RelayRouteRuntimeSnapshot? = latestUpload

    fun clear() {
        latestUpload = null
    }
}
