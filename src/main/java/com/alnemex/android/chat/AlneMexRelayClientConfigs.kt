/*
 * Bundles the upload and credential relay config lists with a flag for automatic pool-health
 * recording.
 */
package com.alnemex.android.chat

internal data class AlneMexRelayClientConfigs(
    val uploadConfigs: List<AlneMexRelayConfig>,
    val credentialConfigs: List<AlneMexRelayConfig>,
    val recordsAutomaticPoolHealth: Boolean
)
