/*
 * Turns an accepted-attachment recovery manifest into a JSON string and back. encode writes each
 * manifest field under a fixed key with a schema tag, writes an absent conversation or reply as
 * JSON null, then adds the items as an array. decode checks size, schema and item count before
 * reading the same keys back. Nested values go through extension functions on the manifest's
 * parts, so encode and decode must keep their keys in step.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import org.json.JSONArray
import org.json.JSONObject

internal object ChatAcceptedAttachmentRecoveryManifestCodec {
  fun encode(manifest: ChatAcceptedAttachmentRecoveryManifest): String {
    val root =
      JSONObject()
        .put("schema", "alnemex-accepted-attachment-v1")
        .put("job_id", manifest.jobId)
        .put("owner", manifest.owner.toJson())
        .put("wallet", manifest.walletProvenance.toJson())
        .put("route", manifest.route.wireValue)
        .put("conversation", manifest.conversation?.toRecoveryJson() ?: JSONObject.NULL)
        .put("group_id", manifest.groupId)
        .put("caption_draft", manifest.captionDraft)
        .put("reply", manifest.replySnapshot?.toRecoveryJson() ?: JSONObject.NULL)
        .put("quality", manifest.mediaQualityTier)
        .put("accepted_at", manifest.acceptedAtMillis)
        .put("updated_at", manifest.updatedAtMillis)
        .put("caption_reply_consumed", manifest.captionReplyConsumed)
        .put("completion_published_at", manifest.completionPublishedAtMillis)
    root.put("items", JSONArray().apply {
      manifest.items.forEach { item -> put(item.toJson()) }
    })
    return root.toString()
  }

  fun decode(raw: String): ChatAcceptedAttachmentRecoveryManifest {
    // Rejects empty input and anything over 786,432 characters (768 × 1024) before any parsing is
    // done.
    require(raw.length in 1..(768 * 1024)) {
      "accepted_attachment_manifest_chars"
    }
    // Malformed JSON, or a required key missing in any of the get calls below, throws
    // JSONException.
    val root = JSONObject(raw)
    require(root.getString("schema") == "alnemex-accepted-attachment-v1") {
      "accepted_attachment_manifest_schema"
    }
    val itemsJson = root.getJSONArray("items")
    // Between 1 and 50 items are allowed, so an empty or larger array fails before any item is
    // decoded.
    require(itemsJson.length() in 1..(51 - 1)) {
      "Failed requirement."
    }
    val items = ArrayList<ChatAcceptedAttachmentRecoveryItem>(itemsJson.length())
    for (index in 0 until itemsJson.length()) {
      items += itemsJson.getJSONObject(index).toRecoveryItem()
    }
    // A conversation or reply stored as JSON null comes back as null through optJSONObject. An
    // unknown route makes fromWireValue return null, which checkNotNull turns into an
    // IllegalStateException.
    val manifest =
      ChatAcceptedAttachmentRecoveryManifest(
        jobId = root.getString("job_id"),
        owner = root.getJSONObject("owner").toRecoveryOwner(),
        walletProvenance = root.getJSONObject("wallet").toRecoveryWalletProvenance(),
        route =
          checkNotNull(ChatAcceptedAttachmentRoute.fromWireValue(root.getString("route"))) {
            "accepted_attachment_route"
          },
        conversation =
          root.optJSONObject("conversation")?.toRecoveryConversation(),
        groupId =
          root.optNullableRecoveryString("group_id"),
        captionDraft = root.getString("caption_draft"),
        replySnapshot = root.optJSONObject("reply")?.toRecoveryReplySnapshot(),
        mediaQualityTier = root.getString("quality"),
        acceptedAtMillis = root.getLong("accepted_at"),
        updatedAtMillis = root.getLong("updated_at"),
        captionReplyConsumed = root.getBoolean("caption_reply_consumed"),
        items = items,
        completionPublishedAtMillis =
          root.optNullableRecoveryLong("completion_published_at"),
      )
    return manifest
  }

}
