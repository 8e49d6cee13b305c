/*
 * Puts the feature-gate check in front of the store. Both entry points return null when the gate
 * is off; otherwise they delegate to store.ingest or store.load and pass isCurrent through
 * unchanged.
 */
package com.alnemex.android.growth

class GrowthPendingInviteIngestor(
    private val store: GrowthPendingInviteStore,
) {
    /**
     * Null means either that the gate is off or that the store declined the link; callers cannot
     * tell these apart.
     */
    fun ingest(
        link: GrowthDirectInviteLink,
        snapshot: GrowthGateSnapshot,
        nowMillis: Long,
        isCurrent: () -> Boolean = { true },
    ): GrowthPendingInvite? {
        // The gate is checked before any store call, so a disabled gate never touches storage.
        if (!GrowthPendingInviteIngestPolicy.shouldIngest(snapshot)) return null
        return store.ingest(link, nowMillis, isCurrent)
    }

    // Falls back to the stored invite when there is no link or it was not stored.
    fun ingestOrLoad(
        link: GrowthDirectInviteLink?,
        snapshot: GrowthGateSnapshot,
        nowMillis: Long,
        isCurrent: () -> Boolean = { true },
    ): GrowthPendingInvite? {
        if (!GrowthPendingInviteIngestPolicy.shouldIngest(snapshot)) return null
        if (link != null) {
            val ingested = store.ingest(link, nowMillis, isCurrent)
            if (ingested != null) return ingested
        }
        return store.load(nowMillis, isCurrent)
    }
}
