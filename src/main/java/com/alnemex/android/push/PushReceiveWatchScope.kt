/*
 * Bundles a canonical string, its sha256 value and the contextual routes it covers.
 */
package com.alnemex.android.push

data class PushReceiveWatchScope(
    val canonical: String,
    val sha256: String,
    val contextualRoutes: List<PushContextualRoute>,
)
