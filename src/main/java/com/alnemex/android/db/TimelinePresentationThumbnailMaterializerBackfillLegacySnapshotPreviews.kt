/*
 * Migrates legacy direct and group media snapshots with no batch cap, returning the sum of both
 * passes' counts.
 */
package com.alnemex.android.db

internal suspend fun legacySnapshotPreviewBackfill(
    batchSize: Int,
    materializer: TimelinePresentationThumbnailMaterializer,
): Int = with(materializer) {
    // Clamps the batch size, so 0 becomes 1 and 50_000 becomes 25_000.
    val safeBatchSize = batchSize.coerceIn(1, 25_000)
    // A non-positive messageId falls back to the numeric suffix after the key's last colon.
    val direct = migrateLegacySnapshotKind(
        snapshotKind = "media_attachment_state_v1",
        sourceKind = "direct",
        batchSize = safeBatchSize,
        maximumBatches = Int.MAX_VALUE,
    ) { row, root ->
        root.optLong("messageId", 0L)
            .takeIf { it > 0L }
            ?.toString()
            ?: row.key.substringAfterLast(':').toLongOrNull()?.toString()
    }
    val group = migrateLegacySnapshotKind(
        snapshotKind = "alnemex/backup-group-media-v1",
        sourceKind = "group",
        batchSize = safeBatchSize,
        maximumBatches = Int.MAX_VALUE,
    ) { _, root -> root.optLong("messageId", 0L).takeIf { it > 0L }?.toString() }
    direct + group
}
