/*
 * Immutable record of a chosen route, its reason and both optional aliases.
 */
package com.alnemex.android.chat

internal data class KasiaRouteChoice(
    val route: String,
    val reason: String,
    val explicitAlias: String?,
    val kasiaAlias: String?,
)
