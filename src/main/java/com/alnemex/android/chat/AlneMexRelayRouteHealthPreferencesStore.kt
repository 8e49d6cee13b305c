/*
 * Persists route health snapshots as one encoded string in private SharedPreferences, with load
 * and save synchronized on the instance. Each save stores the snapshot's bounded() form and writes
 * it asynchronously through apply.
 */
package com.alnemex.android.chat

import android.content.Context
import android.content.SharedPreferences

class AlneMexRelayRouteHealthPreferencesStore(context: Context) : AlneMexRelayRouteHealthStoring {
    private val preferences = context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    @Synchronized
    override fun load(): AlneMexRelayRouteHealthSnapshot {
        val raw = preferences.getString(snapshotKey, null) ?: return AlneMexRelayRouteHealthSnapshot()
        // A missing or undecodable value yields an empty default snapshot instead of throwing.
        return runCatching { decodeAlneMexRelayRouteHealthSnapshot(raw) }
            .getOrDefault(AlneMexRelayRouteHealthSnapshot())
    }

    @Synchronized
    override fun save(snapshot: AlneMexRelayRouteHealthSnapshot) {
        preferences.edit()
            .putString(snapshotKey, encodeAlneMexRelayRouteHealthSnapshot(snapshot.bounded()))
            .apply()
    }

    private companion object {
        const val preferencesName = "alnemex_relay_route_health_v1"
        const val snapshotKey = "snapshot"
    }
}
