/*
 * Turns a push payload into a posted Android notification, or decides to suppress it.
 * showNotification refreshes push availability and checks the permission gate and whether the
 * sender's chat is open. It then enriches the payload from the local database: the sender address
 * comes from the conversation, and the group invite target from the stored message plaintext.
 * After that it builds the title, body, deep link and avatar under the stored preview mode. The
 * gate is checked again just before notify. The notification id comes from the delivered-message
 * identity policy when there is one, otherwise from the notification key hash.
 */
package com.alnemex.android.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.alnemex.android.R
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.i18n.alnemexString
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexGroupPayload
import org.json.JSONObject

/**
 * Only plaintext that parses as a group_invite_v1 event replaces groupId, eventId and groupName.
 * Null or unparsable plaintext, or any other event type, returns the receiver unchanged.
 */
internal fun AlneMexPushPayload.withMaterializedGroupInviteTarget(plaintext: String?): AlneMexPushPayload {
    val groupEvent = AlneMexGroupPayload.parseOrNull(plaintext)
    if (groupEvent?.type == "group_invite_v1") {
        return copy(
            groupId = groupEvent.groupId,
            eventId = groupEvent.eventId,
            groupName = groupEvent.groupName,
        )
    }
    return this
}

/**
 * Yields a link only when both groupId and eventId survive cleanOrNull. Its presence also decides
 * the invite title in groupInviteNotificationTitleResourceId.
 */
internal fun AlneMexPushPayload.groupInviteDeepLinkRawOrNull(): String? {
    val groupId = groupId.cleanOrNull() ?: return null
    val eventId = eventId.cleanOrNull() ?: return null
    return AlneMexPushDeepLink.groupMessageRaw(groupId, eventId)
}

internal suspend fun AlneMexPushPayload.withMaterializedSqlPresentation(database: AlneMexDatabase): AlneMexPushPayload {
    // Trims txId and targetTxId and drops blanks. Ids that differ only in case collapse to the
    // first, so "AB12" and "ab12" leave just "AB12".
    val candidates = listOfNotNull(
        txId?.trim()?.takeIf { it.isNotEmpty() },
        targetTxId?.trim()?.takeIf { it.isNotEmpty() },
    ).distinctBy { it.lowercase() }
    if (candidates.isEmpty()) return this

    // messageDao is queried with the lowercased id, while the other two DAOs get the trimmed id as
    // is. For each lookup, the first candidate with a hit wins.
    val walletMessage = candidates
        .firstNotNullOfOrNull { database.messageDao().getByTxId(it.lowercase()) }
    // The fast-message table is consulted only when no wallet message matched.
    val legacyWalletMessage = if (walletMessage == null) {
        candidates.firstNotNullOfOrNull { database.fastMessageDao().getByFastMessageId(it) }
    } else {
        null
    }
    val groupMessage = candidates
        .firstNotNullOfOrNull { database.groupMessageDao().getByTxId(it) }

    // Uses the matched conversation's peer address when it is non-blank. Otherwise it keeps the
    // payload's own sender.
    val senderAddress = (walletMessage?.conversationId ?: legacyWalletMessage?.conversationId)
        ?.let { database.conversationDao().get(it)?.peerAddress?.trim()?.takeIf(String::isNotEmpty) }
        ?: sender
    // A group message body takes precedence over a wallet message body. A legacy fast message
    // contributes only its conversation id. With no body, the invite step leaves the payload
    // unchanged.
    val presentationBody = groupMessage?.payload
        ?: walletMessage?.payload
    return copy(sender = senderAddress)
        .withMaterializedGroupInviteTarget(presentationBody)
}


/**
 * Hidden preview mode never gets the invite title, so hidden notifications keep the generic one.
 */
internal fun groupInviteNotificationTitleResourceId(
    payload: AlneMexPushPayload,
    previewMode: AlneMexNotificationPreviewMode,
): Int? {
    return if (
        previewMode != AlneMexNotificationPreviewMode.Hidden &&
        payload.groupInviteDeepLinkRawOrNull() != null
    ) {
        R.string.notification_group_invite_title
    } else {
        null
    }
}

/**
 * Tries the structured parser first. A message event is treated as not a group event. A
 * non-message event in a support group is suppressed. A group_invite_v1 event elsewhere shows an
 * invite.
 */
internal fun alnemexGroupEventNotificationDecision(plaintext: String): AlneMexGroupEventNotificationDecision {
    val groupEvent = AlneMexGroupPayload.parseOrNull(plaintext)
    if (groupEvent != null) {
        if (groupEvent.isMessage || alnemexGroupEventTypeIsMessage(groupEvent.type)) {
            return AlneMexGroupEventNotificationDecision.NotGroupEvent
        }
        return if (AlneMexSupportGroupPresentationPolicy.matches(groupEvent.groupId)) {
            AlneMexGroupEventNotificationDecision.Suppress
        } else {
            if (groupEvent.type == "group_invite_v1") {
                AlneMexGroupEventNotificationDecision.ShowGroupInvite
            } else {
                AlneMexGroupEventNotificationDecision.NotGroupEvent
            }
        }
    }

    // Fallback for plaintext the parser rejects. Invalid JSON leaves json null, and every check
    // below then falls through to NotGroupEvent.
    val json = runCatching { JSONObject(plaintext) }.getOrNull()
    val normalizedType = json?.optString("type")?.trim()?.lowercase()
    val groupId = json?.optString("groupId")?.cleanOrNull() ?: json?.optString("group_id")?.cleanOrNull()
    // Suppresses only when all hold: groupId or group_id is present, the type starts with group_
    // or groups_, it is not a message kind, and the group matches the support policy.
    if (
        groupId != null &&
        normalizedType != null &&
        (normalizedType.startsWith("group_") || normalizedType.startsWith("groups_")) &&
        alnemexGroupEventTypeIsMessage(normalizedType).not() &&
        AlneMexSupportGroupPresentationPolicy.matches(groupId)
    ) {
        return AlneMexGroupEventNotificationDecision.Suppress
    }

    return AlneMexGroupEventNotificationDecision.NotGroupEvent
}

/**
 * Matches exact names and prefixes. For example, "group_msg_text" counts as a message but
 * "group_member_added" does not.
 */
private fun alnemexGroupEventTypeIsMessage(normalizedType: String): Boolean =
    normalizedType == "group_message" ||
        normalizedType == "groups_message" ||
        normalizedType.startsWith("group_msg_") ||
        normalizedType.startsWith("group_message_") ||
        normalizedType.startsWith("groups_msg_") ||
        normalizedType.startsWith("groups_message_")

/**
 * Keys are tried in argument order. isNull skips JSON nulls before optString, and values that are
 * blank after trim are skipped too.
 */
internal fun JSONObject.firstNonBlankString(vararg keys: String): String? {
    for (key in keys) {
        if (has(key) && !isNull(key)) {
            val value = optString(key).trim()
            if (value.isNotEmpty()) return value
        }
    }
    return null
}

/**
 * Moves the decimal point eight places. "150000000" gives "1.5". "1000000000" strips to 1E+1,
 * which toPlainString prints as "10". Non-numeric input returns null.
 */
internal fun sompiToKas(value: String): String? {
    val sompi = value.trim().toBigDecimalOrNull() ?: return null
    return sompi.movePointLeft(8).stripTrailingZeros().toPlainString()
}

/**
 * Matching runs after trim and lowercase. It accepts 12 or more hex characters, or crin_/kbr1_
 * identifiers, each optionally followed by "__" and an alphanumeric suffix. So "ABCDEF012345"
 * matches and "abc" does not.
 */
internal fun String.isAlneMexTechnicalContextualAlias(): Boolean {
    val normalized = trim().lowercase()
    return Regex("^([0-9a-f]{12,}|crin_[a-z0-9_]+|kbr1_[a-z0-9_]+)(?:__[a-z0-9]+)?$").matches(normalized)
}

/**
 * Posts the system notification for a push payload, under the user's preview and vibration
 * settings, and dismisses it again once the message is read.
 */
object AlneMexNotificationPresenter {
    private const val channelId = "alnemex_messages"
    /**
     * Side length of the square avatar bitmap in pixels; the drawn circle's radius is half of it.
     */
    private const val avatarSize = 192

    suspend fun showNotification(context: Context, payload: AlneMexPushPayload): AlneMexNotificationPresentationOutcome {
        val appContext = context.applicationContext
        // Refreshes before reading outboundAllowed so the gate reflects the current state.
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        if (!AlneMexPushPermissionGate.outboundAllowed || !payload.shouldNotify()) {
            logNotificationDecision(appContext, "notification_suppressed", payload, "reason=gate_or_type")
            return AlneMexNotificationPresentationOutcome.Suppressed
        }
        // Chat-open suppression applies only to payloads with a direct delivered-message identity.
        // The flag also feeds the vibration decision below.
        val senderChatOpen = AlneMexForegroundChatState.isOpenForSender(payload.sender)
        if (senderChatOpen && DeliveredMessageNotificationIdentityPolicy.directPayload(payload) != null) {
            logNotificationDecision(appContext, "notification_suppressed", payload, "reason=chat_open")
            return AlneMexNotificationPresentationOutcome.Suppressed
        }
        // Any database failure falls back to the raw payload, so a notification is still posted.
        val shown = runCatching {
            payload.withMaterializedSqlPresentation(AlneMexDatabaseProvider.get(appContext))
        }.getOrDefault(payload)
        val settings = AlneMexNotificationSettingsStore(appContext).load()
        val hidden = settings.previewMode == AlneMexNotificationPreviewMode.Hidden
        // Title precedence is the invite resource string, then "AlneMex" when hidden, then the
        // payload's own title.
        val title = groupInviteNotificationTitleResourceId(shown, settings.previewMode)
            ?.let { appContext.alnemexString(it) }
            ?: if (hidden) "AlneMex" else shown.title()
        val body = if (hidden) alnemexText("Neue AlneMex-Nachricht") else bodyFor(appContext, shown)
        // A missing NotificationManager is reported as Suppressed.
        val manager = appContext.getSystemService(NotificationManager::class.java)
            ?: return AlneMexNotificationPresentationOutcome.Suppressed
        manager.createNotificationChannel(
            NotificationChannel(channelId, alnemexText("Benachrichtigungen"), NotificationManager.IMPORTANCE_HIGH),
        )
        val key = shown.getNotificationKey()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(shown.groupInviteDeepLinkRawOrNull() ?: deepLinkRaw(shown)))
            .setPackage(appContext.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // key.hashCode() as request code keeps distinct keys on separate PendingIntents.
        // FLAG_UPDATE_CURRENT refreshes the intent for a repeated key.
        val pending = PendingIntent.getActivity(
            appContext,
            key.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // When vibration is not wanted, the single-element zero pattern is set.
        val builder = NotificationCompat.Builder(appContext, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVibrate(if (settings.shouldVibrate(senderChatOpen)) settings.vibrationStrength.pattern else longArrayOf(0L))
        // Hidden mode omits the large icon as well. Otherwise the avatar is built from the sender,
        // or from the owner address when the sender is null.
        if (!hidden) {
            notificationLargeIcon(shown.sender ?: shown.ownerAddress, title, appContext)?.let(builder::setLargeIcon)
        }
        // Permission or availability may have changed while the presentation was prepared.
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        if (!AlneMexPushPermissionGate.outboundAllowed) return AlneMexNotificationPresentationOutcome.Suppressed
        // Identity is taken from the enriched payload. Its tag and id let a later dismissal cancel
        // this exact notification. Without it, the key hash is the id, so the same key replaces an
        // earlier notification.
        val identity = DeliveredMessageNotificationIdentityPolicy.directPayload(shown)
        if (identity != null) {
            manager.notify(identity.notificationTag, identity.notificationId, builder.withDeliveredMessageIdentity(identity).build())
        } else {
            manager.notify(key.hashCode(), builder.build())
        }
        // Only the first 24 characters of the key are logged.
        logNotificationDecision(appContext, "notification_shown", shown, "key=${key.take(24)}")
        return AlneMexNotificationPresentationOutcome.Shown
    }

    fun dismissReadFastMessage(context: Context, entity: FastMessageEntity) {
        // Derives the identity through the same policy used when posting, so the tag and id line
        // up.
        DeliveredMessageNotificationDismissal.dismiss(context, DeliveredMessageNotificationIdentityPolicy.fastMessage(entity))
    }

    /**
     * Null or blank emoji yields no bitmap.
     */
    fun emojiAvatarBitmap(emoji: String?): Bitmap? =
        emoji?.trim()?.takeIf { it.isNotEmpty() }?.let { avatarBitmap(it, Color.rgb(20, 30, 28), 104f) }

    fun textAvatarBitmap(text: String?): Bitmap? =
        text?.trim()?.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString()
            ?.let { avatarBitmap(it, Color.rgb(38, 110, 96), 96f) }

    private fun bodyFor(context: Context, payload: AlneMexPushPayload): String {
        // previewText is preferred over body. Payment and avatar-change types ignore both.
        val text = payload.previewText.cleanOrNull() ?: payload.body.cleanOrNull()
        return when (payload.type) {
            "payment" -> (payload.amount.cleanOrNull() ?: payload.amountSompi.cleanOrNull()?.let(::sompiToKas))
                ?.let { AlneMexNotificationText.paymentReceivedAmount(context, it) }
                ?: AlneMexNotificationText.paymentReceived(context)
            "contact_request" -> text ?: AlneMexNotificationText.contactRequestUpdated(context)
            "profile_avatar_changed" -> AlneMexNotificationText.profileAvatarChanged(context, payload.title())
            else -> text ?: alnemexText("Neue AlneMex-Nachricht")
        }
    }

    /**
     * Only non-null ids are appended, and Uri.Builder encodes their values.
     */
    private fun deepLinkRaw(payload: AlneMexPushPayload): String =
        Uri.Builder().scheme("alnemex").authority("push")
            .appendQueryParameter("type", payload.type)
            .apply {
                payload.txId?.let { appendQueryParameter("tx_id", it) }
                payload.postId?.let { appendQueryParameter("post_id", it) }
                payload.sender?.let { appendQueryParameter("sender", it) }
                payload.smokeId?.let { appendQueryParameter("smoke_id", it) }
            }
            .build().toString()

    /**
     * Any drawing failure returns null, so the notification simply has no large icon.
     */
    private fun avatarBitmap(label: String, background: Int, textSize: Float): Bitmap? = runCatching {
        Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            val half = avatarSize / 2f
            canvas.drawCircle(half, half, half, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background })
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textAlign = Paint.Align.CENTER
                this.textSize = textSize
                typeface = Typeface.DEFAULT_BOLD
            }
            val bounds = Rect()
            textPaint.getTextBounds(label, 0, label.length, bounds)
            // Centres the glyph vertically. With bounds top -70 and bottom 0, the baseline is 96 -
            // (-35) = 131.
            canvas.drawText(label, half, half - (bounds.top + bounds.bottom) / 2f, textPaint)
        }
    }.getOrNull()
}
