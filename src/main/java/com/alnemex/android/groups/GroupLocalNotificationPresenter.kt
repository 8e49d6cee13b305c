package com.alnemex.android.groups

import com.alnemex.android.chat.GroupReadCursor
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.PresentationAssetBindingEntity
import com.alnemex.android.db.PresentationAssetEntity
import com.alnemex.android.db.isVerifiedCompactBlob
import com.alnemex.android.push.DeliveredMessageNotificationIdentity
import com.alnemex.android.push.DeliveredMessageNotificationIdentityPolicy

import java.util.Locale

/**
 * The emoji is returned whenever the group sets one. Image bytes are returned only when the
 * binding matches the current avatar revision and the asset passes every check.
 */
fun groupNotificationAvatarSource(
    group: GroupConversationEntity?,
    binding: PresentationAssetBindingEntity?,
    asset: PresentationAssetEntity?,
): GroupNotificationAvatarSource {
    if (group == null) {
        return GroupNotificationAvatarSource(verifiedImageBytes = null, emoji = null)
    }

    val emoji = group.avatarEmoji?.trim()?.takeIf(String::isNotEmpty)
    val avatarBytes = group.avatarImageBase64
    // A blank stored avatar gives no image, even when a binding exists.
    if (avatarBytes.isNullOrBlank()) {
        return GroupNotificationAvatarSource(verifiedImageBytes = null, emoji = emoji)
    }

    // Without an avatar revision no binding can be matched, so no image.
    val groupAvatarRevision = group.avatarUpdatedAtMillis
        ?: return GroupNotificationAvatarSource(verifiedImageBytes = null, emoji = emoji)
    val groupAvatarEventId = group.avatarEventId?.trim()?.lowercase(Locale.US)?.takeIf(String::isNotEmpty)

    // Compare the binding's revision against the group's current avatar revision and event id.
    val bindingBelongsToCurrentGroupAvatar = if (binding == null) {
        false
    } else if (binding.revisionCounter < groupAvatarRevision) {
        emoji == null
    } else if (binding.revisionCounter > groupAvatarRevision) {
        false
    } else if (groupAvatarEventId != null) {
        val bindingEventId = binding.revisionId.takeIf { it.startsWith("group-v2:") }
            ?.removePrefix("group-v2:")
        if (emoji != null) {
            bindingEventId == groupAvatarEventId
        } else {
            bindingEventId == null || bindingEventId <= groupAvatarEventId
        }
    } else {
        // With no group event id, bindings tagged "group-v2:" are rejected.
        !binding.revisionId.startsWith("group-v2:")
    }

    val verifiedImageBytes = if (bindingBelongsToCurrentGroupAvatar && binding != null && asset != null) {
        val deliveryWorkerAvatar = binding.state == "ready" &&
            binding.revisionKind == "image" &&
            binding.assetId != null &&
            binding.assetId == asset.assetId &&
            binding.contentSha256Hex == asset.contentSha256Hex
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

fun groupNotificationPresentationTitle(
    groupId: String,
    groupName: String,
): String = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(groupId, groupName) ?: groupName

fun groupReadNotificationIdentitiesForCursorDelta(
    messages: Collection<GroupMessageEntity>,
    previousCursor: GroupReadCursor,
    nextCursor: GroupReadCursor,
): List<DeliveredMessageNotificationIdentity> {
    if (!nextCursor.isStrictlyAfter(previousCursor)) return emptyList()
    // Only messages newly covered by the cursor count, deduplicated by kind and exact key.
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
 * At equal timestamps a null message id ranks as Long.MAX_VALUE, above any real id. Two nulls are
 * not strictly after each other.
 */
private fun GroupReadCursor.isStrictlyAfter(previous: GroupReadCursor): Boolean =
    if (createdAtMillis != previous.createdAtMillis) {
        createdAtMillis > previous.createdAtMillis
    } else {
        (messageId ?: Long.MAX_VALUE) > (previous.messageId ?: Long.MAX_VALUE)
    }
