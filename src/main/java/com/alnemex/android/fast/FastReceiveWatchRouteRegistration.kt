/*
 * Pairs one watch source with its wallet and the aliases routed to it.
 */
package com.alnemex.android.fast

internal data class FastReceiveWatchRouteRegistration(val source: FastReceiveWatchSource, val wallet: String, val aliases: List<String>)
