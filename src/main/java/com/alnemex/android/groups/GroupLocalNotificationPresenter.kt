/*
 * Posts local Android notifications for group events and inbound group messages, and cancels
 * notifications that a read-cursor advance covers. Each public show* entry first checks
 * support-group suppression or the message policy, then funnels into the private show. That method
 * re-checks push permission, masks text in Hidden preview mode, and drops repeats through a
 * SharedPreferences list of recent group and event keys. It also skips groups open in the
 * foreground, resolves the avatar inside a Room transaction, renders it off the main thread, and
 * posts. groupNotificationAvatarSource decides whether the stored binding matches the group's
 * current avatar; groupAvatarBitmap turns the chosen bytes or emoji into a 192x192 icon.
 */
package com.alnemex.android.groups

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.room.withTransaction
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.chat.GroupReadCursor
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.PresentationAssetBindingEntity
import com.alnemex.android.db.PresentationAssetEntity
import com.alnemex.android.db.avatarAssetMutation
import com.alnemex.android.db.isVerifiedCompactBlob
import com.alnemex.android.i18n.alnemexString
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.push.AlneMexForegroundChatState
import com.alnemex.android.push.AlneMexNotificationPreviewMode
import com.alnemex.android.push.AlneMexNotificationSettingsStore
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushDeepLink
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.DeliveredMessageNotificationDismissal
import com.alnemex.android.push.DeliveredMessageNotificationIdentity
import com.alnemex.android.push.DeliveredMessageNotificationIdentityPolicy
import com.alnemex.android.push.withDeliveredMessageIdentity
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the emoji whenever the group has a non-blank one. Image bytes are returned only when the
 * binding matches the group's current avatar revision and the asset passes every verification
 * check below; otherwise verifiedImageBytes is null.
 */
fun groupNotificationAvatarSource(
    group: GroupConversationEntity?,
    binding: PresentationAssetBindingEntity?,
    asset: PresentationAssetEntity?,
): GroupNotificationAvatarSource {
    if (group == null) {
        return GroupNotificationAvatarSource(verifiedImageBytes = null, emoji = null)
    }

    // A blank or whitespace-only emoji becomes null, so it never reaches the fallback drawing.
    val emoji = group.avatarEmoji?.trim()?.takeIf(String::isNotEmpty)
    val avatarBytes = group.avatarImageBase64
    // With no stored image, a leftover binding is ignored and only the emoji can be used.
    if (avatarBytes.isNullOrBlank()) {
        return GroupNotificationAvatarSource(verifiedImageBytes = null, emoji = emoji)
    }

    // Without a revision timestamp the binding cannot be matched, so image bytes are withheld.
    val groupAvatarRevision = group.avatarUpdatedAtMillis
        ?: return GroupNotificationAvatarSource(verifiedImageBytes = null, emoji = emoji)
    // Lowercased with Locale.US so it compares against the binding's event id in the same case.
    val groupAvatarEventId = group.avatarEventId?.trim()?.lowercase(Locale.US)?.takeIf(String::isNotEmpty)

    // Compare the binding's revision against the group's current avatar revision and event id.
    val bindingBelongsToCurrentGroupAvatar = if (binding == null) {
        false
    } else if (binding.revisionCounter < groupAvatarRevision) {
        // An older binding is accepted only when there is no emoji. For example, binding revision
        // 5 against group revision 7 gives true with no emoji and false when an emoji exists.
        emoji == null
    } else if (binding.revisionCounter > groupAvatarRevision) {
        false
    } else if (groupAvatarEventId != null) {
        // For a revisionId like "group-v2:abc" this yields "abc"; any other prefix yields null.
        val bindingEventId = binding.revisionId.takeIf { it.startsWith("group-v2:") }
            ?.removePrefix("group-v2:")
        if (emoji != null) {
            bindingEventId == groupAvatarEventId
        } else {
            // Uses lexicographic string order. Binding "abc" against group "abd" passes, "abe"
            // fails, and a non group-v2 binding (null) passes.
            bindingEventId == null || bindingEventId <= groupAvatarEventId
        }
    } else {
        // When the group has no event id, only bindings outside the group-v2 scheme match.
        !binding.revisionId.startsWith("group-v2:")
    }

    val verifiedImageBytes = if (bindingBelongsToCurrentGroupAvatar && binding != null && asset != null) {
        // The binding must be a ready image pointing at exactly this asset, with the same content
        // hash.
        val deliveryWorkerAvatar = binding.state == "ready" &&
            binding.revisionKind == "image" &&
            binding.assetId != null &&
            binding.assetId == asset.assetId &&
            binding.contentSha256Hex == asset.contentSha256Hex
        // The asset must also be a group avatar whose compact blob passes isVerifiedCompactBlob;
        // otherwise the emoji alone is used.
        if (
            deliveryWorkerAvatar &&
            asset.kind == "group_avatar" &&
            isVerifiedCompactBlob(asset)
        ) {
            asset.compactBytes
        } else {
            null
        }
    } else {
        null
    }
    return GroupNotificationAvatarSource(
        verifiedImageBytes = verifiedImageBytes,
        emoji = emoji,
    )
}

/**
 * Prefers the canonical support-group name and falls back to groupName, or "" when both are null.
 */
fun groupNotificationPresentationTitle(
    groupId: String,
    groupName: String?,
): String = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(groupId, groupName) ?: groupName.orEmpty()

/**
 * Selects messages inside the new cursor but outside the old one. For example, with the old cursor
 * at t=100 and the new one at t=200, a message at 150 is selected and one at 90 is not. Messages
 * without an identity are dropped, and duplicates by kind and exact key collapse to one.
 */
fun groupReadNotificationIdentitiesForCursorDelta(
    messages: Collection<GroupMessageEntity>,
    previousCursor: GroupReadCursor,
    nextCursor: GroupReadCursor,
): List<DeliveredMessageNotificationIdentity> {
    // A cursor that did not move forward, or moved back, dismisses nothing.
    if (!nextCursor.isStrictlyAfter(previousCursor)) return emptyList()
    return messages
        .asSequence()
        .filter { message ->
            nextCursor.includes(message.createdAtMillis, message.id) &&
                !previousCursor.includes(message.createdAtMillis, message.id)
        }
        .mapNotNull(DeliveredMessageNotificationIdentityPolicy::groupMessage)
        .distinctBy { it.kind to it.exactKey }
        .toList()
}

/**
 * Compares timestamps first; on a tie a null message id counts as Long.MAX_VALUE. For example, at
 * equal t, old id 5 and new null gives true, while old null and new 7 gives false.
 */
private fun GroupReadCursor.isStrictlyAfter(previous: GroupReadCursor): Boolean =
    if (createdAtMillis != previous.createdAtMillis) {
        createdAtMillis > previous.createdAtMillis
    } else {
        (messageId ?: Long.MAX_VALUE) > (previous.messageId ?: Long.MAX_VALUE)
    }

object GroupLocalNotificationPresenter {
    /**
     * One channel id is shared by every group notification; each show call registers it again.
     */
    private const val channelId = "alnemex_group_messages"

    suspend fun showJoinRequest(context: Context, groupId: String, groupName: String?, eventId: String) {
        // Support groups suppress these semantic notifications entirely.
        if (AlneMexSupportGroupPresentationPolicy.suppressesSemanticNotification(groupId)) return
        // eventId feeds both the dedupe key and the deep link, so repeating an event id shows
        // nothing new.
        show(context, context.alnemexString(R.string.notification_group_join_request_title), context.alnemexString(R.string.notification_group_join_request_named, groupNotificationPresentationTitle(groupId, groupName)), groupId, eventId)
    }

    suspend fun showJoinRequestAccepted(context: Context, groupId: String, groupName: String?, actorLabel: String?, eventId: String) {
        if (AlneMexSupportGroupPresentationPolicy.suppressesSemanticNotification(groupId)) return
        show(context, actorLabel, context.alnemexString(R.string.notification_group_join_request_accepted_named, groupNotificationPresentationTitle(groupId, groupName)), groupId, eventId)
    }

    internal suspend fun showRequesterStatus(context: Context, kind: GroupsFastFeedWakeNotificationKind, groupId: String, groupName: String?, actorLabel: String?, eventId: String) {
        if (AlneMexSupportGroupPresentationPolicy.suppressesSemanticNotification(groupId)) return
        val title = when (kind) {
            // Only accepted and rejected requests use the actor as title; other kinds show
            // "AlneMex".
            GroupsFastFeedWakeNotificationKind.JoinRequestAccepted, GroupsFastFeedWakeNotificationKind.JoinRequestRejected -> actorLabel
            else -> "AlneMex"
        }
        // Kinds outside the four listed return early without posting anything.
        val key =
            when (kind) {
                GroupsFastFeedWakeNotificationKind.JoinRequestSent -> R.string.notification_group_join_request_sent_named
                GroupsFastFeedWakeNotificationKind.JoinRequestAccepted -> R.string.notification_group_join_request_accepted_named
                GroupsFastFeedWakeNotificationKind.JoinRequestRejected -> R.string.notification_group_join_request_rejected_named
                GroupsFastFeedWakeNotificationKind.PublicJoinAccepted -> R.string.notification_group_public_join_accepted_named
                else -> return
            }
        show(context, title, context.alnemexString(key, groupNotificationPresentationTitle(groupId, groupName)), groupId, eventId)
    }

    suspend fun showMemberJoined(context: Context, groupId: String, groupName: String?, memberLabel: String?, eventId: String) {
        if (AlneMexSupportGroupPresentationPolicy.suppressesSemanticNotification(groupId)) return
        // A null member label is inserted as an empty string in the formatted text.
        show(context, "AlneMex", context.alnemexString(R.string.notification_group_member_joined_named, memberLabel.orEmpty(), groupNotificationPresentationTitle(groupId, groupName)), groupId, eventId)
    }

    /**
     * Shows a local notification for a group message, honouring the configured preview mode.
     */
    suspend fun showMessage(
        context: Context,
        groupId: String,
        groupName: String?,
        message: GroupMessageEntity,
    ) {
        // Loaded here so the body matches the preview mode; show loads the settings again for its
        // own masking.
        val settings = AlneMexNotificationSettingsStore(context).load()
        // Null for system, non-inbound or internal messages, and no notification follows.
        val body = GroupLocalNotificationPolicy.messageBody(message, settings.previewMode) ?: return
        // A message without a delivered-message identity is never notified, so read dismissal can
        // always target what was posted.
        val identity = DeliveredMessageNotificationIdentityPolicy.groupMessage(message) ?: return
        val title = groupNotificationPresentationTitle(groupId, groupName)
        val displayTitle = if (settings.previewMode == AlneMexNotificationPreviewMode.Hidden) "AlneMex" else title
        // The key prefers txId, then groupMessageId, then the local row id; it becomes the eventId
        // for dedupe and the deep link.
        val key = message.txId ?: message.groupMessageId ?: message.id.toString()
        show(
            context = context,
            title = displayTitle,
            body = body,
            groupId = groupId,
            eventId = key,
            messageIdentity = identity,
        )
    }

    /**
     * Cancels locally visible group message notifications covered by the read cursor delta.
     */
    fun dismissReadMessages(
        context: Context,
        messages: Collection<GroupMessageEntity>,
        previousCursor: GroupReadCursor,
        nextCursor: GroupReadCursor,
    ) {
        // An empty identity list results when the cursor did not advance.
        DeliveredMessageNotificationDismissal.dismissAll(
            context = context,
            identities = groupReadNotificationIdentitiesForCursorDelta(
                messages = messages,
                previousCursor = previousCursor,
                nextCursor = nextCursor,
            ),
        )
    }

    private suspend fun show(
        context: Context,
        title: String?,
        body: String?,
        groupId: String,
        eventId: String,
        messageIdentity: DeliveredMessageNotificationIdentity? = null,
    ) {
        val appContext = context.applicationContext
        // Checked before any database or bitmap work.
        if (!pushEmissionAllowedNow(appContext)) return

        // Reloaded so that join and member notifications, not just messages, are masked in Hidden
        // mode.
        val notifPrefs = AlneMexNotificationSettingsStore(appContext).load()
        val displayTitle = if (notifPrefs.previewMode == AlneMexNotificationPreviewMode.Hidden) "AlneMex" else title
        val displayBody =
            if (notifPrefs.previewMode == AlneMexNotificationPreviewMode.Hidden) {
                alnemexText("Neue AlneMex-Nachricht")
            } else {
                body
            }
        // Lowercased so that "G1:ABC" and "g1:abc" count as the same notification.
        val distinctKey = "$groupId:$eventId".lowercase(Locale.ROOT)
        val prefs = appContext.getSharedPreferences("alnemex_group_notification_dedupe_v1", Context.MODE_PRIVATE)
        // Keys are stored as one newline-separated string; blank lines are ignored.
        val recentKeys = prefs.getString("recent_keys", "").orEmpty()
            .lineSequence()
            .filter { it.isNotBlank() }
            .toList()
        if (distinctKey in recentKeys) return
        // The key is not recorded when the chat is open, so the same event can still notify later.
        if (AlneMexForegroundChatState.isOpenForGroup(groupId)) return

        val manager = appContext.getSystemService(NotificationManager::class.java) ?: return
        // Android treats re-creating an existing channel with the same values as a no-op.
        manager.createNotificationChannel(NotificationChannel(channelId, alnemexText("Benachrichtigungen"), NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(appContext, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(AlneMexPushDeepLink.groupMessageRaw(groupId, eventId))
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // The request code comes from the hashed key, so each event gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes an intent that has the same code.
        val pending = PendingIntent.getActivity(appContext, "$groupId:$eventId".lowercase(Locale.ROOT).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val database = AlneMexDatabaseProvider.get(appContext)
        val notificationAvatarSource =
            database.withTransaction {
                val group = database.groupConversationDao().get(groupId)
                // Binding lookups use the trimmed, lowercased group id as the owner key.
                var binding = database.presentationAssetDao().getBinding("group", groupId.trim().lowercase(Locale.US), "avatar")
                if (binding == null && group != null) {
                    // No avatar binding yet: apply the group's own avatar mutation and look it up again.
                    val mutation = group.avatarAssetMutation()
                    if (mutation != null) {
                        // Applies the group's own avatar data, then reads the binding again so
                        // this notification can use it.
                        database.presentationAssetDao().applyVerifiedGroupAvatarMutation(mutation)
                        binding = database.presentationAssetDao().getBinding("group", groupId.trim().lowercase(Locale.US), "avatar")
                    }
                }
                // The asset is fetched only when the binding references one.
                val asset = binding?.assetId?.let { database.presentationAssetDao().getAsset(it) }
                groupNotificationAvatarSource(group = group, binding = binding, asset = asset)
            }
        // Decoding, scaling and drawing run on the Default dispatcher instead of the caller's
        // thread.
        val avatarBitmap = withContext(Dispatchers.Default) {
            groupAvatarBitmap(notificationAvatarSource.verifiedImageBytes, notificationAvatarSource.emoji)
        }
        val builder = NotificationCompat.Builder(appContext, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(displayTitle)
            .setContentText(displayBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(displayBody))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setGroup("alnemex.group.${groupId.lowercase(Locale.ROOT)}")
            .apply {
                if (avatarBitmap != null) {
                    setLargeIcon(avatarBitmap)
                }
            }
        // Permission is re-checked after the suspending work, because it may have changed in
        // between.
        if (!pushEmissionAllowedNow(appContext)) return
        // Keeps only the newest 256 keys, and records the key only just before posting.
        val updated = (recentKeys + distinctKey).takeLast(256).joinToString("\n")
        prefs.edit().putString("recent_keys", updated).apply()
        // With an identity, the tag and id come from it so that dismissReadMessages can cancel
        // this exact notification; otherwise the id is the key's hash code.
        if (messageIdentity != null) {
            builder.withDeliveredMessageIdentity(messageIdentity)
            manager.notify(
                messageIdentity.notificationTag,
                messageIdentity.notificationId,
                builder.build(),
            )
        } else {
            manager.notify("$groupId:$eventId".hashCode(), builder.build())
        }
    }

    private fun pushEmissionAllowedNow(context: Context): Boolean {
        val appContext = context.applicationContext
        // Refreshes availability first so the gate flag reflects current state.
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        return AlneMexPushPermissionGate.outboundAllowed
    }

    /**
     * Decodes verified bytes up to 1 MiB into a 192x192 bitmap; if that is impossible or fails, it
     * draws the emoji in a circle. It returns null when neither works.
     */
    internal fun groupAvatarBitmap(
        verifiedImageBytes: ByteArray?,
        rawEmoji: String?,
    ): Bitmap? {
        // Empty arrays and anything over 1,048,576 bytes skip decoding and go straight to the
        // emoji.
        val verifiedBytes = verifiedImageBytes?.takeIf { it.isNotEmpty() && it.size <= 1_048_576 }
        if (verifiedBytes != null) {
            val decoded = runCatching {
                BitmapFactory.decodeByteArray(verifiedBytes, 0, verifiedBytes.size)
                    ?.let { bitmap ->
                        if (bitmap.width == 192 && bitmap.height == 192) {
                            bitmap
                        } else {
                            val scaled = Bitmap.createScaledBitmap(bitmap, 192, 192, true)
                            // The source bitmap is recycled only when scaling produced a new
                            // object, so the returned bitmap is never recycled.
                            if (scaled != bitmap) {
                                bitmap.recycle()
                            }
                            scaled
                        }
                    }
            }.getOrNull()
            if (decoded != null) return decoded
        }
        // A blank or missing emoji ends with no large icon.
        val fallbackEmoji = rawEmoji?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching {
            val size = 192
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap ->
                val canvas = Canvas(bitmap)
                val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = android.graphics.Color.rgb(20, 30, 28)
                }
                canvas.drawCircle(size / 2f, size / 2f, size / 2f, backgroundPaint)
                val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = android.graphics.Color.WHITE
                    textAlign = Paint.Align.CENTER
                    textSize = 104f
                    typeface = Typeface.DEFAULT
                }
                val bounds = Rect()
                textPaint.getTextBounds(fallbackEmoji, 0, fallbackEmoji.length, bounds)
                // Centers the glyph's bounds vertically. For example, bounds top -80 and bottom 20
                // give a baseline of 96 - (-30) = 126.
                val baseline = (size / 2f) - ((bounds.top + bounds.bottom) / 2f)
                canvas.drawText(fallbackEmoji, size / 2f, baseline, textPaint)
            }
        }.getOrNull()
    }
}
