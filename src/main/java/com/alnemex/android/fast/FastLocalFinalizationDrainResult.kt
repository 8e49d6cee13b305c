/*
 * Counts from a finalization drain: applied, deferred and resent while awaiting transport.
 */
package com.alnemex.android.fast

internal data class FastLocalFinalizationDrainResult(
	val applied: Int,
	val deferred: Int,
	val resentAwaitingTransport: Int
)
