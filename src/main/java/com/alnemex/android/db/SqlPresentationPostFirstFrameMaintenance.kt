/*
 * Runs one bounded slice of presentation-database maintenance and decides whether, and when, more
 * slices may run. runSlice calls its backfill and repair steps once each, in a fixed order, each
 * capped by a small limit, and folds their counts and pending flags into one report. The top-level
 * helpers cover the rest of the loop: whether a generation of slices completes, continues or
 * yields, whether scroll state calls for rescheduling, whether the app is foreground, idle and
 * cool enough to run, and whether a SQLite failure is lock or pool contention.
 */
package com.alnemex.android.db

import android.app.ActivityManager
import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteException
import android.os.Build
import android.os.PowerManager
import com.alnemex.android.profile.ProfilePresentationSqlStore
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unless overridden, the default thumbnails instance is also passed into the default
 * visualRecovery, so both steps share one materializer built on the same database.
 */
internal class SqlPresentationPostFirstFrameMaintenance(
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
     * Each call does at most one capped batch per step, so callers repeat it until the report
     * shows nothing pending; priorityOwnerIds only steer visual recovery, and walletScope only
     * reaches the overview and profile steps.
     */
    suspend fun runSlice(
        priorityOwnerIds: Collection<String> = emptyList(),
        walletScope: String? = null
    ): SqlPresentationPostFirstFrameMaintenanceReport {
        val overviewReport = legacyOverview.runSlice(walletScope)
        val timelineBackfill = database.timelinePresentationDao().backfillNextBatch(
            perSourceLimit = TIMELINE_BACKFILL_BATCH_SIZE
        )
        // Completion needs an empty batch and no missing projections. A batch that projected 3
        // rows reports pending even if it cleared the backlog, so completion is only confirmed on
        // the following call.
        val timelineProjectionCompleted = if (timelineBackfill.totalRows != 0) {
            false
        } else {
            database.timelinePresentationDao().missingTimelineProjectionCount() == 0
        }
        // Marks the startup authority as complete once no timeline projections are missing.
        if (timelineProjectionCompleted) {
            database.syncMarkerDao().upsert(
                SyncMarkerEntity(
                    source = "sql_presentation_startup_authority_v5",
                    cursor = "complete",
                    updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L),
                )
            )
        }
        val timelineReport = TimelinePresentationRepository(database)
            .backfillMissingFullContentPostimageSlice(FULL_CONTENT_POSTIMAGE_SLICE_LIMIT)
        val legacyPreviewRepairs = thumbnails.backfillLegacySnapshotPreviewSlice(
            batchSize = LEGACY_SNAPSHOT_PREVIEW_REPAIR_ENTRY_LIMIT
        )
        // Read after the repair batch, so the flag reflects what still remains once this slice's
        // entries are done.
        val legacyPreviewBacklogRemaining = thumbnails.hasPendingLegacySnapshotPreviewBackfill()
        val visualReport = visualRecovery.recoverSlice(
            priorityOwnerIds = priorityOwnerIds,
            maximumRows = VISUAL_POSTIMAGE_RECOVERY_LIMIT
        )
        // The report keeps inspected and applied rows apart because a slice can inspect rows
        // without producing assets.
        val fileReport = thumbnails.backfillProjectedMaterializedFileSlice(MATERIALIZED_FILE_SLICE_LIMIT)
        val avatarRepairs = database.presentationAssetDao()
            .backfillAvatarBindingsBatch(perKindLimit = AVATAR_BINDING_REPAIR_BATCH_SIZE)
            .processedRows
        // Only the profile step is moved onto the IO dispatcher; the earlier steps run on whatever
        // dispatcher calls runSlice.
        val profileReport = withContext(Dispatchers.IO) {
            profileStore.materializeAndPublishUpgradePostimageSlice(PROFILE_PRESENTATION_SLICE_LIMIT, walletScope)
        }
        return SqlPresentationPostFirstFrameMaintenanceReport(
            legacyOverviewRows = overviewReport.inspectedRows,
            legacyOverviewPending = overviewReport.hasPendingRows,
            projectedRows = timelineBackfill.totalRows,
            projectionPending = !timelineProjectionCompleted,
            fullContentRows = timelineReport.processedRows,
            legacySnapshotAssets = legacyPreviewRepairs,
            legacySnapshotPending = legacyPreviewBacklogRemaining,
            visualRecovery = visualReport,
            materializedFileRows = fileReport.inspectedRows,
            materializedFileAssets = fileReport.appliedRows,
            materializedFilePending = fileReport.hasPendingRows,
            avatarRows = avatarRepairs,
            profileRows = profileReport.inspectedRows,
            profilePending = profileReport.hasPendingRows,
        )
    }

    /**
     * Per-slice caps; the top-level maintenance constants below repeat the same values (2, 4, 4,
     * 8, 4, 2, 4).
     */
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

internal const val maintenanceLegacyRowsPerKind = 2
internal const val maintenanceProjectionRowsPerSource = 4
internal const val maintenanceFullContentRows = 4
internal const val maintenanceVisualRows = 8
internal const val maintenanceMaterializedFileRows = 4
internal const val maintenanceAvatarRowsPerKind = 2
internal const val maintenanceProfileRows = 4
internal const val maximumMaintenanceSlicesPerGeneration = 512
private const val maximumMaintenancePriorityOwners = 96
private const val maximumTransientFailureRetries = 5L
private const val transientFailureRetryMillis = 2_000L
private const val maximumDeferredRetrySleepMillis = 60_000L
private const val interSliceDelayMillis = 750L
private const val thermalPauseMillis = 30_000L
private const val foregroundOrInteractionPauseMillis = 1_500L
private const val interactionQuietPeriodMillis = 1_000L
private const val maintenanceGenerationYieldMillis = 5_000L
private const val maximumMissingScrollEndMillis = 8_000L

/**
 * Absence of pending work is checked first, so 600 completed slices with nothing pending gives
 * Complete, 512 with work pending gives YieldAndContinue, and 511 gives Continue.
 */
internal fun presentationMaintenanceGenerationAction(
    completedSlices: Int,
    hasPendingWork: Boolean,
): PresentationMaintenanceGenerationAction = when {
    !hasPendingWork -> PresentationMaintenanceGenerationAction.Complete
    completedSlices >= maximumMaintenanceSlicesPerGeneration -> PresentationMaintenanceGenerationAction.YieldAndContinue
    else -> PresentationMaintenanceGenerationAction.Continue
}

/**
 * During movement, reschedule only when interaction has just begun (wasInteracting false). When
 * Idle, reschedule if interaction just ended or the owner set changed; Idle with both false gives
 * false.
 */
internal fun shouldRescheduleTimelineVisualMaintenance(
    direction: TimelineViewportDirection,
    wasInteracting: Boolean,
    ownersChanged: Boolean,
): Boolean =
    if (direction != TimelineViewportDirection.Idle) {
        !wasInteracting
    } else {
        wasInteracting || ownersChanged
    }

/**
 * All three conditions must hold; a thermal status below MODERATE admits only NONE and LIGHT.
 */
internal fun mayRunPresentationMaintenance(gate: PresentationMaintenanceGate): Boolean =
    gate.appForeground &&
        gate.interactionIdle &&
        gate.thermalStatus < PowerManager.THERMAL_STATUS_MODERATE

/**
 * Walks the whole cause chain, so a lock error wrapped in another exception still counts. Messages
 * are lower-cased with Locale.ROOT before substring matching, and a null message matches none of
 * the phrases.
 */
internal fun Throwable.isTransientSqlPresentationContention(): Boolean =
    generateSequence(this) { it.cause }.any { cause ->
        when (cause) {
            is SQLiteDatabaseLockedException -> true

            is SQLiteException -> cause.message.orEmpty().lowercase(Locale.ROOT).let { message ->
                "database is locked" in message ||
                    "database is busy" in message ||
                    "unable to grant a connection" in message ||
                    "connection pool" in message
            }

            else -> false
        }
    }

/**
 * Trims and lower-cases, so " Abc " and "abc" normalize to the same owner, and null gives the same
 * result as a blank string.
 */
internal fun String?.normalizedFirstOverviewFrameOwner(): String =
    this?.trim()?.lowercase(Locale.ROOT).orEmpty()

internal fun isAppForeground(): Boolean {
    val info = ActivityManager.RunningAppProcessInfo()
    // getMyMemoryState fills in this process's importance. Lower values mean more important, so
    // foreground or anything above it counts as foreground.
    ActivityManager.getMyMemoryState(info)
    return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
}

internal fun currentThermalStatus(context: Context): Int {
    // Thermal status is only reported from API 29 onwards.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // A missing PowerManager service falls through to NONE, which
        // mayRunPresentationMaintenance treats as cool enough to run.
        context.getSystemService(PowerManager::class.java)?.let { return it.currentThermalStatus }
    }
    return PowerManager.THERMAL_STATUS_NONE
}
