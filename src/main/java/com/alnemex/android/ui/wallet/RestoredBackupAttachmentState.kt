/*
 * Rebuilds attachment bubble state for one group from restored snapshot JSON, and builds that
 * group's sorted, de-duplicated snapshot keys split into batches of at most 900.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.backup.AlneMexBackupManager
import com.alnemex.android.db.StateSnapshotEntity
import org.json.JSONObject
import java.io.File

internal fun restoredGroupAttachmentBubbleStates(
    snapshots: List<StateSnapshotEntity>,
    groupId: String
): Map<Long, AttachmentBubbleState> = snapshots.mapNotNull { snapshot ->
    val payload = runCatching { JSONObject(snapshot.json) }.getOrNull() ?: return@mapNotNull null
    // Unparseable JSON and other groups' snapshots are dropped; group ids match
    // case-insensitively.
    if (!payload.optString("groupId").equals(groupId, ignoreCase = true)) {
        return@mapNotNull null
    }
    val messageId = payload.optLong("messageId", 0L)
    if (messageId <= 0L) return@mapNotNull null
    // Each path survives only if, once trimmed, it names an existing readable regular file;
    // otherwise it becomes null.
    val localPath = payload.optString("localPath")
        .trim()
        .takeIf { it.isNotEmpty() }
        ?.takeIf { path -> File(path).let { it.isFile && it.canRead() } }
    val previewPath = payload.optString("previewPath")
        .trim()
        .takeIf { it.isNotEmpty() }
        ?.takeIf { path -> File(path).let { it.isFile && it.canRead() } }
    // Snapshots with neither file usable are skipped; if two snapshots share a message id, toMap
    // keeps the later one.
    if (localPath == null && previewPath == null) {
        null
    } else {
        messageId to AttachmentBubbleState(
            false,
            localPath,
            previewPath
        )
    }
}.toMap()

internal fun restoredGroupAttachmentStateKeys(
    groupId: String,
    messageIds: Collection<Long>
): List<String> = messageIds.asSequence()
    .filter { it > 0L }
    .distinct()
    .map { messageId ->
        AlneMexBackupManager.groupMediaStateKey(
            groupId = groupId,
            messageId = messageId
        )
    }
    .sorted()
    .toList()

internal fun restoredGroupAttachmentStateKeyBatches(
    groupId: String,
    messageIds: Collection<Long>,
    maximumBatchSize: Int = 900
): List<List<String>> {
    // Throws IllegalArgumentException outside 1..900; for example 1901 distinct positive ids yield
    // batches of 900, 900 and 101.
    require(maximumBatchSize in 1..900)
    return restoredGroupAttachmentStateKeys(groupId, messageIds)
        .chunked(maximumBatchSize)
}
