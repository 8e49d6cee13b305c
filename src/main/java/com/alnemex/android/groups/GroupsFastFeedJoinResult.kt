/*
 * Reports a join outcome by status, group and request ids; other fields fall back to defaults,
 * with ok true and accepted false.
 */
package com.alnemex.android.groups

import org.json.JSONObject

data class GroupsFastFeedJoinResult(
    val ok: Boolean = true,
    val accepted: Boolean = false,
    val status: String,
    val admissionMode: String? = null,
    val requiresEpochDelivery: Boolean = false,
    val groupId: String,
    val requestId: String,
    val avatarEvent: JSONObject? = null,
    val submittedRequestId: String? = null
)
