/*
 * Unregister request data; provider defaults to "fcm" when callers omit it.
 */
package com.alnemex.android.fast

data class FastPushUnregisterRequest(
    val wallet: String,
    val routeAlias: String,
    val provider: String = "fcm",
    val deviceToken: String
)
