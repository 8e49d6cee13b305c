package com.alnemex.android.pulse

import org.json.JSONArray
import org.json.JSONObject

/**
 * Nulls are written as JSONObject.NULL, so both keys are always present. Attachments are always an
 * empty array.
 */
private fun PulseCreatePostPayload.toJson(): JSONObject {
  return JSONObject()
    .put("authorAddress", authorAddress)
    .put("authorDisplayName", authorDisplayName)
    .put("contentText", contentText)
    .put("attachments", JSONArray())
    .put("replyToPostId", replyToPostId ?: JSONObject.NULL)
    .put("primaryLinkUrl", primaryLinkUrl ?: JSONObject.NULL)
    .put("createdAt", createdAt)
    .put("clientGeneratedId", clientGeneratedId)
    .put("signature", signature)
    .put("network", network)
}

private fun PulseReactionPayload.toJson(): JSONObject {
  return JSONObject()
    .put("actorAddress", actorAddress)
    .put("emoji", emoji)
    .put("createdAt", createdAt)
    .put("clientGeneratedId", clientGeneratedId)
    .put("signature", signature)
    .put("network", network)
}
