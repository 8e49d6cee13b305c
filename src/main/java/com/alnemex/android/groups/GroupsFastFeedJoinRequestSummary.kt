/*
 * Carries one join request's identifiers, requester wallet and device, state and timestamps,
 * together with its raw event JSON.
 */
package com.alnemex.android.groups

import org.json.JSONObject

data class GroupsFastFeedJoinRequestSummary(
    val requestId: String,
    val joinCodeId: String,
    val requesterWallet: String,
    val requesterDeviceId: String,
    val state: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val joinRequestEvent: JSONObject,
    val canonicalRequestId: String? = null
)
