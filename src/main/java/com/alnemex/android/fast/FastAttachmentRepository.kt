/*
 * Keeps the local database state of Fast message attachments. It exposes the rows as flows or
 * lists and inserts a pending reference that keeps any stored local state. It then moves each row
 * through download, materialization and failure statuses by fast message id, returning the DAO's
 * Int result for each write. Materialization also finalizes the timeline presentation thumbnail
 * before choosing the final status.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.FastAttachmentEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.TimelineMaterializedFilePostimage
import com.alnemex.android.db.TimelinePresentationThumbnailMaterializer
import com.alnemex.android.db.canPublishSettledMaterialization
import kotlinx.coroutines.flow.Flow

class FastAttachmentRepository(
    private val database: AlneMexDatabase
) : FastRetryAttachmentStore {
    fun observeForConversation(conversationId: String): Flow<List<FastAttachmentEntity>> =
        database.fastAttachmentDao().observeForConversation(conversationId)

    /**
     * The limit is clamped to 1..5000 before it reaches the DAO, so 0 becomes 1 and 10000 becomes
     * 5000.
     */
    fun observeRecent(limit: Int = 1000): Flow<List<FastAttachmentEntity>> =
        database.fastAttachmentDao().observeRecent(limit.coerceIn(1, 5000))

    suspend fun listForConversation(conversationId: String): List<FastAttachmentEntity> =
        database.fastAttachmentDao().listForConversation(conversationId)

    suspend fun getByFastMessageId(fastMessageId: String): FastAttachmentEntity? =
        database.fastAttachmentDao().getByFastMessageId(fastMessageId)

    suspend fun upsertPendingReference(
        fastMessageId: String,
        conversationId: String,
        direction: FastMessageDirection,
        metadata: FastAttachmentMetadata,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        val dao = database.fastAttachmentDao()
        // The existing row is read first so toEntity can carry over its paths, status, error and
        // timestamps; only the metadata fields are replaced.
        val existing = dao.getByFastMessageId(fastMessageId)
        dao.upsert(
            metadata.toEntity(
                fastMessageId = fastMessageId,
                conversationId = conversationId,
                direction = direction,
                existing = existing,
                nowMillis = nowMillis
            )
        )
    }

    /**
     * Clears any stored error message along with the status change, as markPendingDownload does.
     */
    suspend fun markDownloading(fastMessageId: String, nowMillis: Long = System.currentTimeMillis()): Int =
        database.fastAttachmentDao().updateStatus(
            fastMessageId = fastMessageId,
            status = FastAttachmentMaterializationStatus.Downloading.wireValue,
            errorMessage = null,
            updatedAtMillis = nowMillis
        )

    /**
     * Retry entry point from FastRetryAttachmentStore; the current time is used because the
     * interface passes none.
     */
    override suspend fun markRetryPendingDownload(fastMessageId: String): Int =
        markPendingDownload(fastMessageId)

    suspend fun markPendingDownload(fastMessageId: String, nowMillis: Long = System.currentTimeMillis()): Int =
        database.fastAttachmentDao().updateStatus(
            fastMessageId = fastMessageId,
            status = FastAttachmentMaterializationStatus.PendingDownload.wireValue,
            errorMessage = null,
            updatedAtMillis = nowMillis
        )

    suspend fun markMaterialized(
        fastMessageId: String,
        localPath: String,
        previewPath: String? = null,
        nowMillis: Long = System.currentTimeMillis()
    ): Int {
        // A blank preview path is stored as null and a padded one is trimmed, so " /p.jpg " is
        // written as "/p.jpg".
        val acceptedPreviewPath = previewPath?.trim()?.takeIf { it.isNotEmpty() }
        // The paths are written with the intermediate MaterializingPreview status; Ready or
        // ThumbnailDebt is set only after the thumbnail step below.
        val updatedRows = database.fastAttachmentDao().markMaterialized(
            fastMessageId = fastMessageId,
            localPath = localPath,
            previewPath = acceptedPreviewPath,
            status = FastAttachmentMaterializationStatus.MaterializingPreview.wireValue,
            updatedAtMillis = nowMillis
        )
        // Any count other than exactly one row, such as 0 for an unknown id, is returned as is and
        // skips the thumbnail work.
        if (updatedRows != 1) return updatedRows
        // Without a timeline presentation row there is no source revision to build against, so 0
        // is returned and the row stays at MaterializingPreview.
        val presentation = database.timelinePresentationDao().get("fast", fastMessageId) ?: return 0
        val postimage = TimelinePresentationThumbnailMaterializer(database).finalizeMaterializedFilePostimage(
            sourceKind = "fast",
            sourceId = fastMessageId,
            localPath = localPath,
            expectedSourceRevision = presentation.sourceRevision
        )
        // If the presentation's revision changed while the postimage was built, nothing more is
        // written and 0 is returned.
        if (postimage == TimelineMaterializedFilePostimage.RevisionChanged) return 0
        // Ready only when the postimage allows publishing a settled materialization; every other
        // outcome records ThumbnailDebt.
        val status = when {
            postimage.canPublishSettledMaterialization -> FastAttachmentMaterializationStatus.Ready
            else -> FastAttachmentMaterializationStatus.ThumbnailDebt
        }
        // The status write carries the source revision the postimage was built for. Exact compact
        // media is required only for a Bound postimage.
        return database.fastAttachmentDao().updateMaterializedStatusForTimelineRevision(
            fastMessageId = fastMessageId,
            expectedSourceRevision = presentation.sourceRevision,
            status = status.wireValue,
            errorMessage = null,
            updatedAtMillis = nowMillis,
            requireExactCompactMedia = postimage == TimelineMaterializedFilePostimage.Bound
        )
    }

    suspend fun markFailed(
        fastMessageId: String,
        errorMessage: String?,
        nowMillis: Long = System.currentTimeMillis()
    ): Int = markFailedAs(fastMessageId, FastAttachmentMaterializationStatus.Failed, errorMessage, nowMillis)

    suspend fun markUploadFailed(
        fastMessageId: String,
        errorMessage: String?,
        nowMillis: Long = System.currentTimeMillis()
    ): Int = markFailedAs(fastMessageId, FastAttachmentMaterializationStatus.UploadFailed, errorMessage, nowMillis)

    override suspend fun markRetryWakeFailed(fastMessageId: String, errorMessage: String): Int =
        markWakeFailed(fastMessageId, errorMessage)

    suspend fun markWakeFailed(
        fastMessageId: String,
        errorMessage: String?,
        nowMillis: Long = System.currentTimeMillis()
    ): Int = markFailedAs(fastMessageId, FastAttachmentMaterializationStatus.WakeFailed, errorMessage, nowMillis)

    suspend fun markDownloadFailed(
        fastMessageId: String,
        errorMessage: String?,
        nowMillis: Long = System.currentTimeMillis()
    ): Int = markFailedAs(fastMessageId, FastAttachmentMaterializationStatus.DownloadFailed, errorMessage, nowMillis)

    suspend fun markDecryptFailed(
        fastMessageId: String,
        errorMessage: String?,
        nowMillis: Long = System.currentTimeMillis()
    ): Int = markFailedAs(fastMessageId, FastAttachmentMaterializationStatus.DecryptFailed, errorMessage, nowMillis)

    /**
     * Shared by all five failure markers: the error is trimmed and cut to 512 characters, so a
     * 600-character message keeps its first 512, while null stays null.
     */
    private suspend fun markFailedAs(
        fastMessageId: String,
        status: FastAttachmentMaterializationStatus,
        errorMessage: String?,
        nowMillis: Long
    ): Int = database.fastAttachmentDao().updateStatus(
        fastMessageId = fastMessageId,
        status = status.wireValue,
        errorMessage = errorMessage?.trim()?.take(512),
        updatedAtMillis = nowMillis
    )
}
