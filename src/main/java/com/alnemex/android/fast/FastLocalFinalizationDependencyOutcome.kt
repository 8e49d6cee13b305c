/*
 * Outcomes of a finalization dependency, each with its wire string and a forgiving lookup from
 * that string.
 */
package com.alnemex.android.fast

import java.util.Locale

internal enum class FastLocalFinalizationDependencyOutcome(val wireValue: String) {
	RemoteDurable("remote_durable"),
	TransportFailed("transport_failed");

	companion object {
		fun fromWireValue(value: String?): FastLocalFinalizationDependencyOutcome? {
			// Trims and lowercases before matching, so " Remote_Durable " finds RemoteDurable.
			// Null or unknown input returns null. Locale.US keeps the lowercasing the same on
			// every device locale.
			val normalized = value?.trim()?.lowercase(Locale.US)
			return entries.firstOrNull { it.wireValue == normalized }
		}
	}
}
