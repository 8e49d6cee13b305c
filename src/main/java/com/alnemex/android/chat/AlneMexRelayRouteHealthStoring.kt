/*
 * Persistence contract for loading and saving one route health snapshot.
 */
package com.alnemex.android.chat

interface AlneMexRelayRouteHealthStoring {
    fun load(): AlneMexRelayRouteHealthSnapshot
    fun save(snapshot: AlneMexRelayRouteHealthSnapshot)
}
