/*
 * Outcome observed for one fast message under an authority, checked when it is built.
 */
package com.alnemex.android.fast

internal data class FastLocalFinalizationDependencyOutcomeRecord(
	val authority: FastLocalFinalizationAuthority,
	val fastMessageId: String,
	val outcome: FastLocalFinalizationDependencyOutcome,
	val observedAtMillis: Long
) {
	init {
		// The id must already be in normalized form, so callers normalize it before constructing
		// the record.
		require(fastMessageId == fastMessageId.normalizedFinalizationValue())
		require(fastMessageId.length in 1..256)
		// A zero or negative timestamp throws IllegalArgumentException.
		require(observedAtMillis > 0L)
	}
}
