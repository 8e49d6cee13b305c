/*
 * Caches one feed snapshot per endpoint identity in SQLite so the feed can be shown offline. The
 * public suspend methods switch to the IO dispatcher and wrap the blocking work in runCatching, so
 * a failed load returns null and a failed save is dropped without notice. A save runs in one
 * transaction: it upserts the metadata row, clears the posts, attachments and reactions of the
 * request's scope, wallet and network partition, and then writes up to 500 posts with up to 12
 * attachments each. A load reads the metadata row by endpoint identity and rebuilds the posts from
 * their stored raw JSON, newest first.
 */
package com.alnemex.android.pulse

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * SQLite-backed Pulse V2 offline feed cache.
 *
 * This cache stores the latest snapshot for one endpoint identity. Replacing a snapshot
 * also removes every previously cached row for the same scope/wallet/network partition.
 */
class PulseV2SQLiteFeedCache(
    context: Context,
    databaseName: String = "pulse_v2_cache.db"
) : PulseV2FeedCache {
    /**
     * Built from the application context, so the cache holds no Activity or other short-lived
     * context; one helper serves both reads and writes.
     */
    private val helper = PulseV2SQLiteOpenHelper(
        context.applicationContext,
        databaseName
    )

    override suspend fun loadSnapshot(request: PulseV2FeedRequest): PulseV2FeedSnapshot? {
        return withContext(Dispatchers.IO) {
            // Any exception while querying or decoding yields null, so a caller cannot tell a read
            // failure from an empty cache.
            runCatching { loadSnapshotBlocking(request) }.getOrNull()
        }
    }

    override suspend fun saveSnapshot(
        request: PulseV2FeedRequest,
        snapshot: PulseV2FeedSnapshot
    ) {
        withContext(Dispatchers.IO) {
            // The Result is thrown away: if the save fails, the transaction is rolled back, the
            // earlier cache contents stay in place, and the caller is not told.
            runCatching { saveSnapshotBlocking(request, snapshot) }
        }
    }

    private fun loadSnapshotBlocking(request: PulseV2FeedRequest): PulseV2FeedSnapshot? {
        val database = helper.readableDatabase
        // Only page metadata lives in this row; without the row the method returns null, even if
        // posts for the partition still exist.
        val snapshotRow = database.query(
            "pulse_v2_feed_snapshots",
            arrayOf(
                "saved_at_millis",
                "feed_revision",
                "next_cursor",
                "server_time_millis",
                "page_digest",
                "supports_changes_since_revision"
            ),
            "endpoint_identity = ?",
            arrayOf(request.endpointIdentity),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // The flag is stored as an integer, so any non-zero value reads as true; the string
            // columns come back trimmed, with blank text as null.
            PulseV2SQLiteSnapshotRow(
                savedAtMillis = cursor.longAt("saved_at_millis"),
                feedRevision = cursor.stringOrNullAt("feed_revision"),
                nextCursor = cursor.stringOrNullAt("next_cursor"),
                serverTimeMillis = cursor.longOrNullAt("server_time_millis"),
                pageDigest = cursor.stringOrNullAt("page_digest"),
                supportsChangesSinceRevision = cursor.longAt("supports_changes_since_revision") != 0L
            )
        }

        // Posts are selected by partition, not by endpoint identity, so requests that share scope,
        // wallet and network read the same rows. Ties on created_at_millis fall back to post_id to
        // keep the order stable. With safeLimit 50 and 120 stored posts, the 50 newest come back.
        val posts = database.query(
            "pulse_v2_posts",
            arrayOf("raw_json"),
            "scope = ? AND wallet_address = ? AND network = ?",
            arrayOf(
                request.scope.storageValue,
                request.normalizedWalletAddress,
                request.normalizedNetwork
            ),
            null,
            null,
            "created_at_millis DESC, post_id ASC",
            request.safeLimit.toString()
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Only raw_json is read back; the other post columns written by insertPost
                    // play no part in rebuilding the post.
                    add(PulseV2SQLiteFeedCodec.postFromJson(cursor.stringAt("raw_json")))
                }
            }
        }

        return PulseV2FeedSnapshot(
            endpointIdentity = request.endpointIdentity,
            savedAtMillis = snapshotRow.savedAtMillis,
            page = PulseV2FeedPage(
                items = posts,
                nextCursor = snapshotRow.nextCursor,
                serverTimeMillis = snapshotRow.serverTimeMillis,
                feedRevision = snapshotRow.feedRevision,
                pageDigest = snapshotRow.pageDigest,
                supportsChangesSinceRevision = snapshotRow.supportsChangesSinceRevision
            )
        )
    }

    private fun saveSnapshotBlocking(
        request: PulseV2FeedRequest,
        snapshot: PulseV2FeedSnapshot
    ) {
        val database = helper.writableDatabase
        // If any step before setTransactionSuccessful throws, endTransaction in the finally block
        // rolls everything back and the old snapshot and posts remain.
        database.beginTransaction()
        try {
            val snapshotValues = ContentValues().apply {
                put("endpoint_identity", request.endpointIdentity)
                put("wallet_address", request.normalizedWalletAddress)
                put("network", request.normalizedNetwork)
                put("scope", request.scope.storageValue)
                put("feed_revision", snapshot.page.feedRevision)
                put("next_cursor", snapshot.page.nextCursor)
                put("server_time_millis", snapshot.page.serverTimeMillis)
                put("page_digest", snapshot.page.pageDigest)
                put(
                    "supports_changes_since_revision",
                    if (snapshot.page.supportsChangesSinceRevision) 1 else 0
                )
                put("saved_at_millis", snapshot.savedAtMillis)
            }
            // Replacing the snapshot also discards every previously cached row for the same
            // scope/wallet/network partition. Attachments and reactions are deleted before
            // their posts.
            database.insertWithOnConflict(
                "pulse_v2_feed_snapshots",
                null,
                snapshotValues,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            val partitionSelectionArgs = arrayOf(
                request.scope.storageValue,
                request.normalizedWalletAddress,
                request.normalizedNetwork
            )
            // The subquery finds attachment rows through the partition's posts, so it has to run
            // while those posts still exist; after the posts delete below, it would match nothing.
            database.execSQL(
                """
                DELETE FROM pulse_v2_attachments
                WHERE post_id IN (
                    SELECT post_id FROM pulse_v2_posts
                    WHERE scope = ? AND wallet_address = ? AND network = ?
                )
                """.trimIndent(),
                partitionSelectionArgs
            )
            database.execSQL(
                """
                DELETE FROM pulse_v2_reactions
                WHERE post_id IN (
                    SELECT post_id FROM pulse_v2_posts
                    WHERE scope = ? AND wallet_address = ? AND network = ?
                )
                """.trimIndent(),
                partitionSelectionArgs
            )
            database.delete(
                "pulse_v2_posts",
                "scope = ? AND wallet_address = ? AND network = ?",
                partitionSelectionArgs
            )
            // At most 500 posts are written, in page order, and the rest are not cached; each one
            // gets the snapshot's savedAtMillis as its update time.
            snapshot.page.items
                .take(500)
                .forEach { post ->
                    insertPost(database, request, post, snapshot.savedAtMillis)
                }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Writes one post row and its attachment rows. It runs only inside saveSnapshotBlocking's
     * transaction, so a failure here rolls back the whole snapshot. With CONFLICT_REPLACE, a row
     * that breaks a uniqueness constraint replaces the existing row instead of failing.
     */
    private fun insertPost(
        database: SQLiteDatabase,
        request: PulseV2FeedRequest,
        post: PulseV2Post,
        updatedAtMillis: Long
    ) {
        val postValues = ContentValues().apply {
            put("scope", request.scope.storageValue)
            put("wallet_address", request.normalizedWalletAddress)
            put("network", request.normalizedNetwork)
            put("post_id", post.stableId)
            put("author_address", post.author.normalizedAddress)
            put("author_display_name", post.author.normalizedDisplayName)
            put("content_text", post.normalizedContentText)
            put("reply_to_post_id", post.safeReplyToPostId)
            put("primary_link_url", post.safePrimaryLinkUrl)
            put("link_preview_json", post.linkPreview?.let(PulseV2SQLiteFeedCodec::linkPreviewToJson))
            put("created_at_millis", post.createdAtMillis)
            put("expires_at_millis", post.expiresAtMillis)
            put("reply_count", post.safeReplyCount)
            put("reaction_count", post.safeReactionCount)
            put("visibility_state", post.visibilityState.trim())
            put("moderation_state", post.moderationState.trim())
            put("revision_token", post.safeRevisionToken)
            // This is the only column loadSnapshotBlocking reads, so it must carry everything
            // needed to rebuild the post.
            put("raw_json", PulseV2SQLiteFeedCodec.postToJson(post))
            put("updated_at_millis", updatedAtMillis)
        }
        database.insertWithOnConflict(
            "pulse_v2_posts",
            null,
            postValues,
            SQLiteDatabase.CONFLICT_REPLACE
        )
        // Up to 12 attachments are kept, in orderedAttachments order. They link to their post only
        // through post_id, which is how the partition delete in saveSnapshotBlocking finds them.
        post.orderedAttachments.take(12)
            .forEach { attachment ->
                val attachmentValues = ContentValues().apply {
                    put("post_id", post.stableId)
                    put("attachment_id", attachment.normalizedId)
                    put("kind", attachment.kind.name.lowercase(Locale.US))
                    put("download_url", attachment.safeDownloadUrl)
                    put("thumbnail_url", attachment.safeThumbnailUrl)
                    put("mime_type", attachment.mimeType)
                    put("file_name", attachment.fileName)
                    put("size_bytes", attachment.sizeBytes)
                    put("width", attachment.width)
                    put("height", attachment.height)
                    put("duration_millis", attachment.durationMillis)
                    put("expires_at_millis", attachment.expiresAtMillis)
                    put("sort_index", attachment.sortIndex)
                    put("raw_json", PulseV2SQLiteFeedCodec.attachmentToJson(attachment))
                }
                database.insertWithOnConflict(
                    "pulse_v2_attachments",
                    null,
                    attachmentValues,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
    }
}
