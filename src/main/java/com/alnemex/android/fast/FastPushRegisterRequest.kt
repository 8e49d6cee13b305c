/*
 * Registration input; provider defaults to "fcm", appPlatform to "android", and deviceId is
 * optional.
 */
package com.alnemex.android.fast

data class FastPushRegisterRequest(
    val wallet: String,
    val routeAlias: String,
    val provider: String = "fcm",
    val deviceToken: String,
    val deviceId: String? = null,
    val appPlatform: String = "android",
)
