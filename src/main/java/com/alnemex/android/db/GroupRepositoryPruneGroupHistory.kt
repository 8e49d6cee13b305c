/*
 * Prunes a group's messages, seen events and materialized fast-feed events before a cutoff, first
 * recording that cutoff in a backup tombstone snapshot. The cutoff only moves forward, and the
 * return value sums the rows deleted by the three DAOs.
 */
package com.alnemex.android.db

import com.alnemex.android.backup.AlneMexBackupManager
import org.json.JSONObject

internal suspend fun GroupRepository.pruneGroupHistoryBeforeCutoff(
	normalizedGroupId: String,
	cutoffMillis: Long,
): Int {
	val tombstoneKey = AlneMexBackupManager.groupHistoryTombstoneKey(normalizedGroupId)
	val existing = database.stateSnapshotDao().get(tombstoneKey)
	val existingCutoff =
		existing?.let {
			// Unparseable JSON yields 0, and the row's updatedAtMillis then acts as a floor.
			runCatching { JSONObject(it.json).optLong("cutoffMillis", 0L) }.getOrDefault(0L)
				.coerceAtLeast(it.updatedAtMillis)
		} ?: 0L
	val nextCutoff = maxOf(existingCutoff, cutoffMillis)
	// E.g. stored 5000, requested 3000: no rewrite, and the deletes still use 5000.
	if (nextCutoff > existingCutoff) {
		val tombstoneJson =
			JSONObject()
				.put("type", "group_history")
				.put("groupId", normalizedGroupId)
				.put("cutoffMillis", nextCutoff)
				.toString()
		database.stateSnapshotDao().upsert(
			StateSnapshotEntity(
				key = tombstoneKey,
				kind = "alnemex/backup-tombstone",
				json = tombstoneJson,
				updatedAtMillis = nextCutoff,
			),
		)
	}

	var removed = 0
	removed += database.groupMessageDao().deleteBefore(normalizedGroupId, nextCutoff)
	removed += database.groupSeenEventDao().deleteBefore(normalizedGroupId, nextCutoff)
	removed += database.groupFastFeedEventDao().deleteMaterializedBefore(
		groupId = normalizedGroupId,
		cutoffMillis = nextCutoff,
	)
	return removed
}
