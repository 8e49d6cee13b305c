/*
 * Immutable value that bundles boolean outcome flags, one count and an optional peer address; as a
 * data class it compares and copies by value.
 */
package com.alnemex.android.push

/**
 * Only the first three values must be given; the other five default to false or null when left
 * out.
 */
data class AlneMexPushMessageProcessingResult(
    val processedLocally: Boolean,
    val changedCount: Int,
    val resolved: Boolean,
    val visibleUserContent: Boolean = false,
    val contactRequestNotificationHandled: Boolean = false,
    val routeRefreshPeerAddress: String? = null,
    val duplicateSuppressed: Boolean = false,
    val receiverFollowUpSuppressed: Boolean = false,
)
