/*
 * Exposes probeWarmNodeHealth for one endpoint as an internal extension.
 */
package com.alnemex.android.wallet

internal suspend fun KaspaGrpcNodeClient.warmNodeHealthFor(endpoint: KaspaGrpcEndpoint) {
    probeWarmNodeHealth(endpoint)
}
