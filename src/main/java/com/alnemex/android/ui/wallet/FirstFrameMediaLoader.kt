/*
 * Readies fullscreen media before its first frame is shown. FirstFrameMediaLoader materializes one
 * bound group attachment to a file. prepareFullscreenMediaFirstFrame calls the loader first, then
 * seeds the gallery from a timeline snapshot of the media's scope.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.TimelinePresentationRepository
import com.alnemex.android.db.TimelinePresentationSourceKey
import java.io.File

internal class FirstFrameMediaLoader(
    private val context: Context,
    private val database: AlneMexDatabase,
    private val currentAction: SqlGroupAttachmentAction
) {
    /**
     * Hands the materializer the application context, not the held one.
     */
    suspend operator fun invoke(): File? {
        return materializeSqlGroupAttachmentForExplicitUse(
            context = context.applicationContext,
            database = database,
            attachment = currentAction
        )
    }
}

/**
 * Readies [baseMedia] for its first frame: the file [firstFrameProvider] materializes, and a seed
 * of the scope's gallery with the opened item's SQL poster. The seed is best effort: a failure
 * goes to [onSeedFailed] and the media opens without it.
 */
internal suspend fun prepareFullscreenMediaFirstFrame(
    database: AlneMexDatabase,
    baseMedia: ChatFullscreenMedia,
    onSeedFailed: (Exception) -> Unit,
    firstFrameProvider: FirstFrameMediaLoader,
): ChatFullscreenMedia {
    // When the loader returns null, baseMedia is kept as it is, local path included.
    val media = firstFrameProvider()?.let { baseMedia.copy(localPath = it.absolutePath) } ?: baseMedia
    // Group scopes read only group sources; any other scope kind reads direct, fast and outbox
    // sources. If the seed helper yields null, the media is returned without gallery changes.
    val items = bestEffortFullscreenSqlGallerySeed(
        seed = {
            val snapshot = TimelinePresentationRepository(database).loadScopeSnapshotOnce(
                scopeKind = media.scopeKind,
                scopeId = media.scopeId,
                sourceKinds = if (media.scopeKind == "group") listOf("group") else listOf("direct", "fast", "outbox"),
                limit = fullscreenSqlGalleryItemLimit,
                activeSource = TimelinePresentationSourceKey(media.sourceKind, media.sourceId),
            )
            FullscreenSqlGalleryPolicy.pageSeededItems(
                FullscreenSqlGalleryPolicy.buildItems(snapshot, media.scopeKind, media.scopeId)
            )
        },
        onFailure = onSeedFailed,
    ) ?: return media
    // A thumbnail found among the seeded items wins; when none is found, the media keeps its
    // existing initialSqlThumbnail.
    return media.copy(
        initialGalleryItems = items,
        initialSqlThumbnail = FullscreenSqlGalleryPolicy.initialSqlThumbnail(media.identity, items, emptyList())
            ?: media.initialSqlThumbnail,
    )
}
