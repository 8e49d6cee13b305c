package com.alnemex.android.security

/**
 * Immutable prompt plan derived only from the device API level and product purpose.
 */
internal data class AlneMexNativeAuthenticationPlan(
    val route: AlneMexNativeAuthenticationRoute,
    val requestedAuthenticators: Int,
)
