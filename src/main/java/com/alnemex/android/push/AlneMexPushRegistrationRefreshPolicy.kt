/*
 * Lists the refresh reasons that skip the forced-refresh throttle.
 */
package com.alnemex.android.push

object AlneMexPushRegistrationRefreshPolicy {
    private val immediateContactAcceptanceReasons = setOf(
        "contact_request_accepted",
        "fast_contact_request_response_accepted",
    )

    /**
     * The reason is trimmed and lowercased first, so " Contact_Request_Accepted " matches.
     */
    fun bypassesForceThrottle(reason: String): Boolean =
        reason.trim().lowercase() in immediateContactAcceptanceReasons
}
