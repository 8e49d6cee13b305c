/*
 * Groups a batch of feed changes with optional revision, cursor and server-time data.
 */
package com.alnemex.android.pulse

data class PulseV2FeedChangeSet(
    val baseRevision: String? = null,
    val targetRevision: String? = null,
    val nextCursor: String? = null,
    val serverTimeMillis: Long? = null,
    val requiresFullReload: Boolean = false,
    val changes: List<PulseV2FeedChange> = emptyList()
) {
    /**
     * True on a flagged full reload even when the change list is empty.
     */
    val hasMeaningfulChanges: Boolean get() = requiresFullReload || changes.isNotEmpty()
}
