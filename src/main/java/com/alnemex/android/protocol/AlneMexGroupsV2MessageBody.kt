/*
 * Group chat message body whose plaintext() produces canonical JSON of type group_msg_v2 with ids
 * and text, writing JSON null when there is no reply target.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class AlneMexGroupsV2MessageBody(
    val groupId: String,
    val messageId: String,
    val text: String,
    val replyToEventId: String? = null
) {
    fun plaintext(): String = AlneMexGroupsV2CanonicalJson.encode(
        JSONObject()
            .put("type", "group_msg_v2")
            .put("group_id", groupId)
            .put("message_id", messageId)
            .put("text", text)
            .put("reply_to_event_id", replyToEventId ?: JSONObject.NULL)
    )
}
