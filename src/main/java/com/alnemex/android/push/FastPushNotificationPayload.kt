/*
 * Turns a push's string data map into an AlneMexPushPayload for a fast message, or returns null
 * when no notification should be shown. Both public builders pass through build, which requires
 * the message to be stored for the active recipient, a non-control ingest reason, a known fast
 * type, a sender wallet and a message id. fromMaterializedData also checks the database so a
 * verified pending group invite can be shown as a contextual notification. storedPreviewText
 * separately reads the stored local preview for the same message id.
 */
package com.alnemex.android.push

import android.content.Context

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.fast.FastTextLocalPreview
import com.alnemex.android.protocol.AlneMexGroupPayload

import java.util.Locale

internal object FastPushNotificationPayload {
    fun fromData(
        data: Map<String, String>,
        storedForActiveRecipient: Boolean,
        localPreviewText: String? = null,
        ingestReason: String? = null,
    ): AlneMexPushPayload? {
        // No stored invite is passed here, so any "group-event" payload is rejected in build.
        return build(data, storedForActiveRecipient, localPreviewText, ingestReason, storedGroupInvite = null)
    }

    internal suspend fun fromMaterializedData(
        database: AlneMexDatabase,
        data: Map<String, String>,
        storedForActiveRecipient: Boolean,
        localPreviewText: String? = null,
        ingestReason: String? = null,
    ): AlneMexPushPayload? {
        val groupEventKind = clean(data, "payload_kind")?.equals("group-event", ignoreCase = true) == true
        // The database lookup runs only in cases build would not reject anyway; the payload_kind
        // match here ignores case but not surrounding whitespace.
        val storedGroupInvite = if (storedForActiveRecipient && !isFastInternalControlResult(ingestReason) && groupEventKind) {
            storedGroupInvite(database, data)
        } else {
            null
        }
        return build(data, storedForActiveRecipient, localPreviewText, ingestReason, storedGroupInvite = storedGroupInvite)
    }

    private fun build(
        data: Map<String, String>,
        storedForActiveRecipient: Boolean,
        localPreviewText: String?,
        ingestReason: String?,
        storedGroupInvite: StoredGroupInvite?,
    ): AlneMexPushPayload? {
        // Each early return below means "no notification", not an error.
        if (!storedForActiveRecipient) return null
        if (isFastInternalControlResult(ingestReason)) return null
        val type = clean(data, "type")?.lowercase(Locale.US) ?: return null
        if (type != "alnemex_fast_inline_v1" && type != "alnemex_fast_ref_v1") return null
        val payloadKind = clean(data, "payload_kind")?.lowercase(Locale.US)
        // A group event is shown only after it has been checked against a stored invite; contact
        // invites and internal kinds are never shown.
        if (payloadKind == "group-event" && storedGroupInvite == null) return null
        if (payloadKind == "contact-invite") return null
        if (payloadKind == "internal") return null
        val txid = clean(data, "fast_message_id") ?: return null
        val fromWallet = clean(data, "from_wallet") ?: return null
        // A missing or blank created_at_millis falls back to the current epoch time in
        // milliseconds, as a string.
        val createdAt = clean(data, "created_at_millis") ?: System.currentTimeMillis().toString()
        // A verified invite always becomes "contextual"; otherwise an unmapped or absent
        // payload_kind (for example "sticker" or null) drops the notification.
        val notificationType = if (storedGroupInvite != null) {
            "contextual"
        } else {
            notificationTypeFor(payloadKind) ?: return null
        }
        // A blank or whitespace-only preview becomes null.
        val preview = localPreviewText?.trim()?.takeIf { it.isNotEmpty() }
        return AlneMexPushPayload(
            type = notificationType,
            txId = txid,
            sender = fromWallet,
            postId = null,
            actorDisplayName = null,
            body = null,
            previewText = preview,
            timestamp = createdAt,
            smokeId = null,
            hintBlob = null,
            contextualPayload = null,
            contextualAlias = clean(data, "route_alias"),
            toWallet = clean(data, "to_wallet"),
            groupId = storedGroupInvite?.groupId,
            eventId = storedGroupInvite?.eventId,
            groupName = storedGroupInvite?.groupName,
        )
    }

    private suspend fun storedGroupInvite(
        database: AlneMexDatabase,
        data: Map<String, String>,
    ): StoredGroupInvite? {
        val txid = clean(data, "fast_message_id") ?: return null
        val fromWallet = clean(data, "from_wallet") ?: return null
        // The message must exist, be inbound, be a system "alnemex/group-event" message and come
        // from the same wallet as the push, compared without regard to case.
        val message = database.groupMessageDao().getByTxId(txid) ?: return null
        if (!message.direction.equals("inbound", ignoreCase = true)) return null
        if (!message.isSystem || message.payloadType != "alnemex/group-event") return null
        if (!message.senderAddress.equals(fromWallet, ignoreCase = true)) return null
        val event = AlneMexGroupPayload.parseOrNull(message.payload)
            ?.takeIf { it.type == "group_invite_v1" }
            ?: return null
        // The parsed invite's ids must match the stored row's group and message ids, so a payload
        // that names another group is rejected.
        if (event.groupId != message.groupId || event.eventId != message.groupMessageId) return null
        val group = database.groupConversationDao().get(event.groupId) ?: return null
        // Invites that are no longer pending, for example after being answered, produce no
        // notification.
        if (!group.pendingInvite) return null
        return StoredGroupInvite(
            groupId = event.groupId,
            eventId = event.eventId,
            groupName = event.groupName,
        )
    }

    suspend fun storedPreviewText(context: Context, data: Map<String, String>): String? {
        val type = clean(data, "type")?.lowercase(Locale.US) ?: return null
        if (type != "alnemex_fast_inline_v1" && type != "alnemex_fast_ref_v1") return null
        val fastId = clean(data, "fast_message_id")
        if (fastId != null) {
            // Any exception from the provider or the DAO yields null instead of propagating.
            val stored = runCatching {
                val db = AlneMexDatabaseProvider.get(context.applicationContext)
                db.fastMessageDao().getByFastMessageId(fastId)
                    ?.localPreviewText
                    ?.let(FastTextLocalPreview::displayTextForStoredPreview)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
                .getOrNull()
            if (stored != null) return stored
        }
        return null
    }

    private fun notificationTypeFor(payloadKind: String?): String? {
        // Synonyms collapse to one type; for example "Photo" maps to "image" and "text" maps to
        // "contextual".
        return when (payloadKind?.trim()?.lowercase(Locale.US)) {
            "audio", "voice" -> "audio"
            "video" -> "video"
            "image", "photo" -> "image"
            "pdf" -> "pdf"
            "file" -> "file"
            "payment" -> "payment"
            "contextual", "message", "text" -> "contextual"
            "media" -> "media"
            else -> null
        }
    }

    /**
     * Trims values and treats missing, empty or whitespace-only entries as null.
     */
    private fun clean(data: Map<String, String>, key: String): String? =
        data[key]?.trim()?.takeIf { it.isNotEmpty() }

    // Delete/ack control results never produce a user-visible notification.
    private fun isFastInternalControlResult(reason: String?): Boolean =
        reason?.trim()?.lowercase(Locale.US) in internalControlResultReasons

    /**
     * Carries only the fields that were verified against the stored message and group.
     */
    private data class StoredGroupInvite(
        val groupId: String,
        val eventId: String,
        val groupName: String?,
    )

    /**
     * Reasons are trimmed and lowercased before lookup, so " Delete_Received " matches
     * "delete_received".
     */
    private val internalControlResultReasons = setOf(
        "delete_received",
        "delete_received_idempotent",
        "delete_authority_unavailable",
        "delete_ack_received",
        "delete_ack_received_idempotent",
        "delete_ack_authority_unavailable",
        "delete_rejected",
        "delete_missing_target",
        "delete_ack_missing_target",
        "delete_ack_rejected",
    )
}
