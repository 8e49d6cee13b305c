/*
 * Keeps the relay route health snapshot in memory only. Every stored value passes through
 * bounded(), and @Volatile makes a saved snapshot visible to readers on other threads.
 */
package com.alnemex.android.chat

class InMemoryAlneMexRelayRouteHealthStore(
    initial: AlneMexRelayRouteHealthSnapshot = AlneMexRelayRouteHealthSnapshot(),
) : AlneMexRelayRouteHealthStoring {
    @Volatile
    private var snapshot: AlneMexRelayRouteHealthSnapshot = initial.bounded()

    override fun load(): AlneMexRelayRouteHealthSnapshot = snapshot

    override fun save(snapshot: AlneMexRelayRouteHealthSnapshot) {
        this.snapshot = snapshot.bounded()
    }
}
