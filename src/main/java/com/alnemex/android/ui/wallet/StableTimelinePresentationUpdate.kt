/*
 * Counts one applyGeneration call reports: incoming, accepted, changed, retained owners.
 */
package com.alnemex.android.ui.wallet

internal data class StableTimelinePresentationUpdate(
    val incomingOwnerCount: Int,
    val acceptedOwnerCount: Int,
    val mutatedSourceCount: Int,
    val retainedOwnerCount: Int
)
