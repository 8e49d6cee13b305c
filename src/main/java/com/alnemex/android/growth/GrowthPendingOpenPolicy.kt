/*
 * Chooses which screen to open for pending growth work; null means nothing is pending.
 */
package com.alnemex.android.growth

object GrowthPendingOpenPolicy {
    fun resolve(
        hasIncomingContactRequest: Boolean,
        hasChatPendingInvite: Boolean,
    ): GrowthPendingOpenDestination? = when {
        // Incoming requests take priority, so with both flags true the result is Requests, not
        // Chats.
        hasIncomingContactRequest -> GrowthPendingOpenDestination.Requests
        hasChatPendingInvite -> GrowthPendingOpenDestination.Chats
        else -> null
    }

    fun isPendingIncomingContactRequest(direction: String, status: String): Boolean =
        direction == "incoming" && status == "pending"
}
