/*
 * Holds the per-peer send route, stored as its lowercase name.
 */
package com.alnemex.android.fast

enum class FastSendRouteMode(val storageValue: String) {
    Chain("chain"),
    Fast("fast");

    fun toggled(): FastSendRouteMode =
        when (this) {
            Chain -> Fast
            Fast -> Chain
        }

    companion object {
        fun fromStorage(value: String?): FastSendRouteMode {
            val normalized = value?.trim()?.lowercase()
            // Null or unrecognized input falls back to Chain, so "FAST " gives Fast but "auto"
            // gives Chain.
            return entries.firstOrNull { it.storageValue == normalized } ?: Chain
        }
    }
}
