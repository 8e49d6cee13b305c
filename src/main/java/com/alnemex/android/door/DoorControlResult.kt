/*
 * Builds a success flag, message and optional request id from a response JSON object.
 */
package com.alnemex.android.door

import org.json.JSONObject

data class DoorControlResult(
    val ok: Boolean,
    val message: String,
    val requestId: String?
) {
    companion object {
        fun fromJson(json: JSONObject): DoorControlResult {
            // Counts as success if ok is true or status equals "ok" in any letter case.
            val ok = json.optBoolean("ok", false) || json.optString("status").equals("ok", ignoreCase = true)
            // Uses message, then detail, then status, whichever is first non-blank.
            val detail = json.optString("message").ifBlank {
                json.optString("detail").ifBlank {
                    json.optString("status")
                }
            }
            // A blank request id becomes null.
            val requestId = json.optString("requestId").trim().takeIf { it.isNotEmpty() }
            return DoorControlResult(
                ok = ok,
                message = detail,
                requestId = requestId
            )
        }
    }
}
