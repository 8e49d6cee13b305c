/*
 * Turns an approval JSON response into an ApprovalResult from both top-level fields and a nested
 * deviceLogin object. Any rejection signal beats any affirmative one, so approved is true only
 * when no rejection is found and at least one approval signal exists.
 */
package com.alnemex.android.auth

import org.json.JSONObject

public data class ApprovalResult(
    val approved: Boolean,
    val sessionId: String,
    val message: String,
) {
    companion object {
        private val rejectionStatuses = setOf(
            "denied",
            "rejected",
            "failed",
            "failure",
            "error",
            "expired",
            "cancelled",
            "canceled",
        )

        fun fromJson(json: JSONObject): ApprovalResult {
            val nestedSession = json.optJSONObject("session")
            val deviceLogin = json.optJSONObject("deviceLogin")
            val deviceLoginStatus = json.normalizedStatus()
            val nestedDeviceStatus = deviceLogin?.normalizedStatus().orEmpty()
            val explicitApproved = json.booleanValueOrNull("approved")
            val nestedApproved = deviceLogin?.booleanValueOrNull("approved")

            // For example, {"ok": true, "deviceLogin": {"approved": false}} gives approved false:
            // ok is affirmative, but the nested false counts as a rejection.
            val terminalRejection =
                explicitApproved == false ||
                    (deviceLogin != null && nestedApproved == false) ||
                    deviceLoginStatus in rejectionStatuses ||
                    nestedDeviceStatus in rejectionStatuses

            val hasAffirmativeSignal =
                explicitApproved == true ||
                    (deviceLogin != null && nestedApproved == true) ||
                    deviceLoginStatus == "approved" ||
                    nestedDeviceStatus == "approved" ||
                    json.booleanValueOrNull("ok") == true

            // sessionId falls back from sessionId to session_id to session.sessionId, skipping
            // blank top-level values, and ends as an empty string. message falls back to detail,
            // then status.
            return ApprovalResult(
                approved = !terminalRejection && hasAffirmativeSignal,
                sessionId = json.stringValue("sessionId")?.takeIf(String::isNotBlank)
                    ?: json.stringValue("session_id")?.takeIf(String::isNotBlank)
                    ?: nestedSession?.stringValue("sessionId")
                    .orEmpty(),
                message = json.stringValue("message")?.takeIf(String::isNotBlank)
                    ?: json.stringValue("detail").orEmpty().ifBlank { json.stringValue("status").orEmpty() },
            )
        }
    }
}
