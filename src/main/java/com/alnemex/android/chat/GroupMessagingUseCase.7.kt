package com.alnemex.android.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import com.alnemex.android.protocol.AlneMexReadReceiptState
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.flow.first

class GroupMessagingUseCase(
    private val groupRepository: GroupRepository,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {

    companion object

    suspend fun updateGroupAvatar(
        groupId: String,
        avatarEmoji: String?,
        avatarImagePath: String?,
    ): EnqueuedGroupAction {
        val binding = requireGroupAccount0Binding()
        val wallet = loadWallet(binding)
        val group = groupRepository.getGroup(groupId) ?: error("Gruppe fehlt.")
        val sender = binding.address
        val participants = groupRepository.listParticipants(group.groupId)
        val role =
            participants.firstOrNull { it.address.equals(sender, true) }
                ?.role
                ?.trim()
                ?.lowercase(Locale.US)
        val isOwnerOrAdmin =
            group.createdBy?.trim().equals(sender, true) ||
                role == "owner" ||
                role == "admin"
        require(isOwnerOrAdmin) { "Nur Gruppenadministratoren koennen das Gruppenbild aendern." }
        val imageBase64 = groupAvatarImageBase64(avatarImagePath)
        // The new avatar timestamp must be later than the stored one.
        val now = nowMillis()
        // Keeps the stored avatar timestamp at Long.MAX_VALUE so that previous + 1 cannot
        // overflow. Otherwise the later of now and previous + 1 is used. For example, previous
        // 1000 and now 900 give 1001.
        val timestamp =
            group.avatarUpdatedAtMillis?.let { previous ->
                if (previous == Long.MAX_VALUE) previous else max(now, previous + 1L)
            } ?: now
        val eventId = "group_avatar_${UUID.randomUUID()}"
        val payloadJson =
            AlneMexGroupPayload.build(
                type = "group_member_update_v1",
                groupId = group.groupId,
                eventId = eventId,
                groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(group.groupId, group.name),
                createdBy = group.createdBy,
                sentBy = sender,
                participants = emptyList(),
                createdAtMillis = timestamp,
                avatarEmoji = avatarEmoji?.trim()?.takeIf { it.isNotEmpty() },
                avatarImageBase64 = imageBase64,
                avatarUpdatedAtMillis = timestamp,
                avatarUpdateId = eventId,
            )
        val event = AlneMexGroupPayload.parseOrNull(payloadJson) ?: error("Gruppenbild ist ungueltig.")
        val inserted = groupRepository.ingestEvent(
            event = event,
            sentBy = sender,
            transportSubject = sender,
            messageId = eventId,
            envelopeTimestampMillis = timestamp,
        )
        check(inserted) { "Gruppenbild konnte nicht gespeichert werden." }
        appendPayloadToFastFeed(
            payloadJson = payloadJson,
            groupId = group.groupId,
            messageId = eventId,
            messageKind = "group_members_v2",
            direction = "admin",
            senderAddress = sender,
            timestampMillis = timestamp,
        )
        return EnqueuedGroupAction(
            commits = emptyList(),
            wallet = wallet,
            group = groupRepository.getGroup(group.groupId),
        )
    }

    private fun groupAvatarImageBase64(rawPath: String?): String? {
        // A null or blank path means no image and yields null.
        val source = rawPath?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val bytes =
            if (source.startsWith("data:image/jpeg;base64,")) {
                // Only this exact JPEG data-URL prefix is decoded inline. Any other string is
                // treated as a file path.
                Base64.decode(source.removePrefix("data:image/jpeg;base64,"), Base64.DEFAULT)
            } else {
                val file = File(source).takeIf { it.isFile && it.canRead() }
                file?.readBytes() ?: error("Bild konnte nicht gelesen werden.")
            }
        val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("Bild konnte nicht gelesen werden.")
        // Tries smaller edge lengths and lower JPEG qualities until the image fits into 64 KiB.
        val sizes = listOf(256, 192, 160, 128)
        val qualities = listOf(78, 65, 52, 40)
        sizes.forEach { edge ->
            val scale = minOf(1f, edge.toFloat() / max(original.width, original.height).coerceAtLeast(1))
            val width = (original.width * scale).toInt().coerceAtLeast(1)
            val height = (original.height * scale).toInt().coerceAtLeast(1)
            val scaled =
                if (width == original.width && height == original.height) {
                    original
                } else {
                    Bitmap.createScaledBitmap(original, width, height, true)
                }
            // Qualities are tried from highest to lowest at each edge before moving to a smaller
            // edge. The first result that fits wins.
            qualities.forEach { quality ->
                val out =
                    ByteArrayOutputStream().use { stream ->
                        scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                        stream.toByteArray()
                    }
                // The limit is 64 * 1024 = 65536 bytes.
                if (out.isNotEmpty() && out.size <= 64 * 1024) {
                    if (scaled !== original) scaled.recycle()
                    original.recycle()
                    return Base64.encodeToString(out, Base64.NO_WRAP)
                }
            }
            // The scaled copy is freed before the next, smaller edge is tried.
            if (scaled !== original) scaled.recycle()
        }
        original.recycle()
        error("Gruppenbild ist zu gross.")
    }

    suspend fun sendGroupReadReceiptsForVisibleMessages(
        groupId: String,
        senderAddress: String,
        visibleMessages: List<GroupMessageEntity>,
    ): Int {
        val sender = requireGroupAccount0Sender(
            senderAddress = senderAddress,
            binding = requireGroupAccount0Binding(),
        )
        // Only the newest 2000 messages are checked for receipts this sender already sent.
        val alreadySentTargets =
            groupRepository.observeMessages(groupId = groupId, limit = 2000)
                .first()
                .groupReadReceiptTargetsSentBySelf(sender)
                .toMutableSet()
        // Only the last five visible messages are considered. The result counts only receipts
        // whose send did not throw.
        return visibleMessages.takeLast(5).count { message ->
            val target = groupReadReceiptTarget(message, sender) ?: return@count false
            // The target is recorded before sending, so a failed build or send is not retried
            // within this call, and duplicate targets in one batch are sent at most once.
            if (!alreadySentTargets.add(target)) return@count false
            val receiptPayload = runCatching {
                AlneMexReadReceiptPayload.build(
                    messageId = target,
                    state = AlneMexReadReceiptState.Read,
                )
            }.getOrNull() ?: return@count false
            runCatching {
                sendGroupPayload(
                    groupId = groupId,
                    senderAddress = sender,
                    payload = receiptPayload,
                )
            }.isSuccess
        }
    }
}
