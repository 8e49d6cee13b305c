/*
 * Route health state to persist: schema version, optional preferred route and recent records.
 */
package com.alnemex.android.chat

data class AlneMexRelayRouteHealthSnapshot(
    val schemaVersion: Int = alneMexRelayRouteHealthSchemaVersion,
    val preferredRouteFingerprint: String? = null,
    val records: List<AlneMexRelayRouteHealthRecord> = emptyList(),
)
