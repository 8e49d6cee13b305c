/*
 * Pairs a route source with its candidate hosts and an override flag.
 */
package com.alnemex.android.chat

data class RelayUploadRoutePolicySnapshot(
    val source: RelayUploadRouteSource,
    val candidateHosts: List<String>,
    val isHardOverride: Boolean,
)
