/*
 * Holds the deduplicated pending wakes and, with its error, each target whose fetch failed.
 */
package com.alnemex.android.fast

internal data class FastPushPendingFetchResult(
    val wakes: List<FastPushPendingWake>,
    val failures: List<FastPushPendingFetchFailure>
)
