/*
 * Requires indexer registration; fast registration counts only when required, so (true, false,
 * false) is healthy.
 */
package com.alnemex.android.push

internal object ReceiveWatchCombinedHealth {
    fun isHealthy(
        indexerRegistered: Boolean,
        fastRequired: Boolean,
        fastRegistered: Boolean,
    ): Boolean = indexerRegistered && (!fastRequired || fastRegistered)
}
