/*
 * Carries whether registration happened, route and alias counts defaulting to zero, and a nullable
 * skip reason.
 */
package com.alnemex.android.fast

data class FastPushRegistrationResult(
    val registered: Boolean,
    val routeCount: Int = 0,
    val aliasCount: Int = 0,
    val skippedReason: String? = null,
)
