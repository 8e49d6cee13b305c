/*
 * Asks for one wallet's pending wakes on its route aliases, with limit defaulting to 100.
 */
package com.alnemex.android.fast

data class FastPushPendingRequest(
    val wallet: String,
    val routeAliases: List<String>,
    val limit: Int = defaultLimit
) {
    companion object {
        const val defaultLimit: Int = 100
    }
}
