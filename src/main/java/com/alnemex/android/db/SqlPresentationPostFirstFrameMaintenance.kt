package com.alnemex.android.db

import android.content.Context
import com.alnemex.android.profile.ProfilePresentationSqlStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SqlPresentationPostFirstFrameMaintenance(
    context: Context,
    private val database: AlneMexDatabase,
    private val thumbnails: TimelinePresentationThumbnailMaterializer = TimelinePresentationThumbnailMaterializer(database),
    private val visualRecovery: TimelineVisualPostimageRecovery = TimelineVisualPostimageRecovery(
        context,
        database,
        thumbnails
    ),
    private val legacyOverview: AlneMexChatOverviewLegacyBackfillSlice = AlneMexChatOverviewLegacyBackfillSlice(
        context,
        database
    ),
    internal val profileStore: ProfilePresentationSqlStore = ProfilePresentationSqlStore(context.applicationContext, database, false),
) {
    /**
     * Runs one bounded slice of each backfill step in fixed order, capped by the companion limits.
     * A full backlog therefore needs repeated calls, and the report's Remaining flags show what is
     * left.
     */
    suspend fun runSlice(
        priorityOwnerIds: Collection<String> = emptyList(),
        walletScope: String? = null
    ): SqlPresentationPostFirstFrameMaintenanceReport {
        val overviewReport = legacyOverview.runSlice(walletScope)
        val timelineBackfill = database.timelinePresentationDao().backfillNextBatch(
            batchSize = TIMELINE_BACKFILL_BATCH_SIZE
        )
        // Completion is decided only on a call whose backfill batch found no rows. A call that
        // still processed rows reports timeline work as remaining without querying the missing
        // count.
        val timelineProjectionCompleted = if (timelineBackfill.totalRows != 0) {
            false
        } else {
            database.timelinePresentationDao().missingTimelineProjectionCount() == 0
        }
        // Marks the startup authority as complete once no timeline projections are missing.
        if (timelineProjectionCompleted) {
            // coerceAtLeast(1L) keeps the stored timestamp positive even if the clock reads zero
            // or negative.
            database.syncMarkerDao().upsert(
                SyncMarkerEntity(
                    key = "sql_presentation_startup_authority_v5",
                    value = "complete",
                    updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L),
                )
            )
        }
        val timelineReport = TimelinePresentationRepository(database)
            .backfillMissingFullContentPostimageSlice(FULL_CONTENT_POSTIMAGE_SLICE_LIMIT)
        val legacyPreviewRepairs = thumbnails.backfillLegacySnapshotPreviewSlice(
            entryLimit = LEGACY_SNAPSHOT_PREVIEW_REPAIR_ENTRY_LIMIT
        )
        // Checked after this slice's repairs, so the flag reflects the backlog left for the next
        // call.
        val legacyPreviewBacklogRemaining = thumbnails.hasPendingLegacySnapshotPreviewBackfill()
        // priorityOwnerIds affect only this step. walletScope reaches only the overview and
        // profile steps.
        val visualReport = visualRecovery.recoverSlice(
            priorityOwnerIds = priorityOwnerIds,
            limit = VISUAL_POSTIMAGE_RECOVERY_LIMIT
        )
        val fileReport = thumbnails.backfillProjectedMaterializedFileSlice(MATERIALIZED_FILE_SLICE_LIMIT)
        val avatarRepairs = database.presentationAssetDao()
            .backfillAvatarBindingsBatch(batchSize = AVATAR_BINDING_REPAIR_BATCH_SIZE)
            .processedRows
        // Only the profile step is moved to Dispatchers.IO. The other steps run on the caller's
        // context.
        val profileReport = withContext(Dispatchers.IO) {
            profileStore.materializeAndPublishUpgradePostimageSlice(PROFILE_PRESENTATION_SLICE_LIMIT, walletScope)
        }
        return SqlPresentationPostFirstFrameMaintenanceReport(
            keywordRowsInspected = overviewReport.inspectedRows,
            keywordRowsRemaining = overviewReport.hasPendingRows,
            timelineRowsInspected = timelineBackfill.totalRows,
            timelineRowsRemaining = !timelineProjectionCompleted,
            fullContentPostimagesMaterialized = timelineReport.processedRows,
            legacySnapshotPreviewRepairs = legacyPreviewRepairs,
            legacySnapshotPreviewBacklogRemaining = legacyPreviewBacklogRemaining,
            visualPostimagesMaterialized = visualReport,
            fileBindingRowsInspected = fileReport.inspectedRows,
            fileBindingsMaterialized = fileReport.appliedRows,
            fileBindingRowsRemaining = fileReport.hasPendingRows,
            avatarBindingRepairs = avatarRepairs,
            profilePresentationRowsInspected = profileReport.inspectedRows,
            profilePresentationRowsRemaining = profileReport.hasPendingRows,
        )
    }

    private companion object {
        const val TIMELINE_BACKFILL_BATCH_SIZE = 4
        const val FULL_CONTENT_POSTIMAGE_SLICE_LIMIT = 4
        const val VISUAL_POSTIMAGE_RECOVERY_LIMIT = 8
        const val MATERIALIZED_FILE_SLICE_LIMIT = 4
        const val PROFILE_PRESENTATION_SLICE_LIMIT = 4
        const val AVATAR_BINDING_REPAIR_BATCH_SIZE = 2
        const val LEGACY_SNAPSHOT_PREVIEW_REPAIR_ENTRY_LIMIT = 2
    }
}
