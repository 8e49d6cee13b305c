/*
 * Carries the canonical scope text, its SHA-256 hex digest and the normalized routes.
 */
package com.alnemex.android.fast

internal data class FastReceiveWatchScope(val canonical: String, val sha256: String, val routeRegistrations: List<FastReceiveWatchRouteRegistration>)
