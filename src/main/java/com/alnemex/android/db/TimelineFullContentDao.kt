/*
 * Reads and clears the binding and asset tables. Lookups go by source kind, id and role, with role
 * defaulting to inline_attachment. Only the revision-checked lookup joins in the asset bytes.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface TimelineFullContentDao {
    /**
     * The composite primary key lets at most one row match, so this returns that row or null.
     */
    @Query("SELECT * FROM timeline_full_content_bindings WHERE sourceKind = :sourceKind AND sourceId = :sourceId AND role = :role LIMIT 1")
    suspend fun getBinding(
        sourceKind: String,
        sourceId: String,
        role: String = "inline_attachment",
    ): TimelineFullContentBindingEntity?

    @Query(
        """
        SELECT
            b.sourceKind,
            b.sourceId,
            b.role,
            b.assetId,
            b.sourceRevision,
            b.contentSha256Hex,
            b.state,
            b.debtCode,
            b.boundAtMillis,
            a.mimeType,
            a.byteCount,
            a.contentBytes
        FROM timeline_full_content_bindings AS b
        INNER JOIN timeline_full_content_assets AS a ON b.assetId = a.assetId
        WHERE b.sourceKind = :sourceKind
          AND b.sourceId = :sourceId
          AND b.role = :role
          AND b.state = 'ready'
          AND b.assetId IS NOT NULL
          AND b.sourceRevision = :expectedSourceRevision
          AND b.contentSha256Hex = a.contentSha256Hex
          AND a.byteCount = a.byteCount
        LIMIT 1
        """,
    )
    /**
     * Returns null when the binding is not ready, has no asset, or its hash differs from the
     * asset's; also on stale revisions, so stored r1 asked as r2 gives null.
     */
    suspend fun resolvedForRevision(
        sourceKind: String,
        sourceId: String,
        expectedSourceRevision: String,
        role: String = "inline_attachment",
    ): TimelineFullContentResolvedRow?

    @Query("DELETE FROM timeline_full_content_bindings")
    suspend fun clearBindings(): Int

    /**
     * Returns the deleted count; bindings still pointing at these assets have assetId set to null.
     */
    @Query("DELETE FROM timeline_full_content_assets")
    suspend fun clearAssets(): Int
}
