package com.alnemex.android.db

/**
 * Process only a small number of legacy snapshot rows: at most one batch of up to 8 rows
 * for each snapshot kind.
 */
internal suspend fun legacySnapshotPreviewSliceBackfill(
    batchSize: Int,
    materializer: TimelinePresentationThumbnailMaterializer,
): Int = with(materializer) {
    // Zero or negative sizes become 1 and anything above 8 becomes 8.
    val safeBatchSize = batchSize.coerceIn(1, 8)
    // When messageId is missing or not positive, the numeric tail of the row key is used instead,
    // e.g. "x:42" gives "42".
    val direct = migrateLegacySnapshotKind(
        snapshotKind = "media_attachment_state_v1",
        sourceKind = "direct",
        batchSize = safeBatchSize,
        maximumBatches = 1,
    ) { row, root ->
        root.optLong("messageId", 0L)
            .takeIf { it > 0L }
            ?.toString()
            ?: row.key.substringAfterLast(':').toLongOrNull()?.toString()
    }
    // Group rows have no key fallback, so a missing messageId yields null.
    val group = migrateLegacySnapshotKind(
        snapshotKind = "alnemex/backup-group-media-v1",
        sourceKind = "group",
        batchSize = safeBatchSize,
        maximumBatches = 1,
    ) { _, root -> root.optLong("messageId", 0L).takeIf { it > 0L }?.toString() }
    direct + group
}
