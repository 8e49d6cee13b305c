/*
 * Pairs the device token to remove with its auth block.
 */
package com.alnemex.android.push

data class PushUnregistrationPayload(
    val deviceToken: String,
    val auth: PushAuthPayload,
)
