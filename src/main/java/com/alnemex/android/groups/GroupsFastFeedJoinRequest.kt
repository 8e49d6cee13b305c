/*
 * Bundles a join code, a JSON join-request event, wallet, device, optional push registration and
 * signature.
 */
package com.alnemex.android.groups

import org.json.JSONObject

data class GroupsFastFeedJoinRequest(
    val joinCode: String,
    val joinRequestEvent: JSONObject,
    val wallet: String,
    val deviceId: String,
    val requesterPush: GroupsFastFeedRequesterPushRegistration? = null,
    val signature: String,
)
