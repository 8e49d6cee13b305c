/*
 * Carries a join code with a signature and an optional wallet and device.
 */
package com.alnemex.android.groups

data class GroupsFastFeedJoinPreviewRequest(
    val joinCode: String,
    val wallet: String? = null,
    val deviceId: String? = null,
    val signature: String,
)
