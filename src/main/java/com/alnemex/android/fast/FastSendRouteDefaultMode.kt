/*
 * Holds the stored global default for send routing: Automatic defers to a mode the caller passes
 * to resolve, and the other two always pin a fixed route.
 */
package com.alnemex.android.fast

enum class FastSendRouteDefaultMode(val storageValue: String) {
    Automatic("automatic"),
    Chain("chain"),
    Fast("fast");

    fun resolve(automaticMode: FastSendRouteMode): FastSendRouteMode =
        when (this) {
            Automatic -> automaticMode
            Chain -> FastSendRouteMode.Chain
            Fast -> FastSendRouteMode.Fast
        }

    companion object {
        fun fromStorage(value: String?): FastSendRouteDefaultMode {
            val normalized = value?.trim()?.lowercase()
            // Matching ignores case and surrounding spaces, so " Fast " maps to Fast; null, blank
            // or unknown input falls back to Automatic.
            return entries.firstOrNull { it.storageValue == normalized } ?: Automatic
        }
    }
}
