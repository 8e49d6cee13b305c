/*
 * Immutable record of a resolved alias with its route and reason.
 */
package com.alnemex.android.chat

internal data class KasiaRouteDecision(
    val alias: String,
    val route: String,
    val reason: String,
)
