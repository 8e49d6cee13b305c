/*
 * Builds the ordered list of endpoints to try from the normalized settings and a pool list,
 * deduplicated by key.
 */
package com.alnemex.android.wallet

object KaspaNodeEndpointRouteResolver {
    fun orderedCandidates(
        settings: KaspaNodeClientSettings,
        orderedPoolCandidates: List<KaspaGrpcEndpoint>,
    ): List<KaspaGrpcEndpoint> {
        val normalized = settings.normalized
        val fixed = normalized.fixedEndpoint
        val pool = orderedPoolCandidates.distinctBy { it.key }
        // Pool ignores the fixed endpoint; Automatic puts it first and drops any later pool entry
        // with the same key; FixedEndpoint returns only it and throws when it is missing.
        return when (normalized.mode) {
            KaspaNodeConnectionMode.Pool -> pool
            KaspaNodeConnectionMode.Automatic -> buildList {
                fixed?.let { add(it) }
                addAll(pool)
            }.distinctBy { it.key }
            KaspaNodeConnectionMode.FixedEndpoint -> {
                fixed?.let { listOf(it) } ?: throw IllegalArgumentException(
                    "Fixed Kaspa gRPC endpoint is missing."
                )
            }
        }
    }
}
