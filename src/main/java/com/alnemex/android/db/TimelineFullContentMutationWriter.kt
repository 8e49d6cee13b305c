package com.alnemex.android.db

import androidx.room.Query
import androidx.room.Upsert

/**
 * Guards inline full-content bindings and their assets with SQL readback checks.
 */
interface TimelineFullContentMutationWriter {
    @Upsert
    suspend fun upsertTimelineAttachmentTransportRaw(transport: TimelineAttachmentTransportEntity)

    /**
     * Delegates straight to the raw upsert, with none of the readback checks used for full-content
     * bindings.
     */
    suspend fun applyTimelineAttachmentTransport(transport: TimelineAttachmentTransportEntity) {
        upsertTimelineAttachmentTransportRaw(transport)
    }

    @Upsert
    suspend fun upsertTimelineFullContentAssetRaw(asset: TimelineFullContentAssetEntity)

    @Upsert
    suspend fun upsertTimelineFullContentBindingRaw(binding: TimelineFullContentBindingEntity)

    @Query(
        """
        SELECT * FROM timeline_full_content_bindings
        WHERE sourceKind = :sourceKind AND sourceId = :sourceId AND role = :role
        LIMIT 1
        """,
    )
    suspend fun timelineFullContentBindingForWrite(
        sourceKind: String,
        sourceId: String,
        role: String,
    ): TimelineFullContentBindingEntity?

    @Query("SELECT * FROM timeline_full_content_assets WHERE assetId = :assetId LIMIT 1")
    suspend fun timelineFullContentAssetForReadback(assetId: String): TimelineFullContentAssetEntity?

    /**
     * Write an optional asset and its owner binding, verifying both by reading them back.
     */
    suspend fun applyTimelineFullContentMutation(mutation: TimelineFullContentMutation) {
        val incoming = mutation.binding
        val active = timelineFullContentBindingForWrite(
            sourceKind = incoming.sourceKind,
            sourceId = incoming.sourceId,
            role = incoming.role,
        )
        // Skip the write when the stored binding for this revision is already settled.
        val unchanged = active?.sourceRevision == incoming.sourceRevision &&
            when (active.state) {
                "ready" -> (incoming.state != "ready" || incoming.contentSha256Hex == active.contentSha256Hex) &&
                    active.assetId
                    ?.let { timelineFullContentAssetForReadback(it) }
                    ?.let {
                        // A ready binding counts as settled only if its asset still reads back
                        // verified with the same hash; otherwise it is rewritten.
                        isVerifiedTimelineFullContentAsset(it) &&
                            active.contentSha256Hex == it.contentSha256Hex
                    } == true

                "debt", "tombstone" -> active.state == incoming.state
                else -> false
            }
        // An early return also skips writing any asset carried by the mutation.
        if (unchanged) return

        val asset = mutation.asset
        if (asset != null) {
            // Rejected before any SQL write, so an unverified asset is never stored.
            check(isVerifiedTimelineFullContentAsset(asset)) {
                "Unverified inline full-content asset rejected before SQL write."
            }
            // The asset goes in before the binding, so a ready binding always refers to an asset
            // already read back as verified.
            upsertTimelineFullContentAssetRaw(asset)
            check(
                timelineFullContentAssetForReadback(asset.assetId)
                    ?.let(::isVerifiedTimelineFullContentAsset) == true,
            ) { "Inline full-content SQL readback verification failed." }
        }
        // Ready needs the asset with a matching id and hash; debt and tombstone carry no asset;
        // any other state throws.
        check(
            when (incoming.state) {
                "ready" -> asset != null &&
                    incoming.assetId == asset.assetId &&
                    incoming.contentSha256Hex == asset.contentSha256Hex

                "debt", "tombstone" -> asset == null && incoming.assetId == null
                else -> false
            },
        ) { "Invalid inline full-content binding state." }
        upsertTimelineFullContentBindingRaw(incoming)
        val stored = timelineFullContentBindingForWrite(
            sourceKind = incoming.sourceKind,
            sourceId = incoming.sourceId,
            role = incoming.role,
        )
        // The read must return every written field, debtCode included, or this throws
        // IllegalStateException.
        check(
            stored?.sourceRevision == incoming.sourceRevision &&
                stored.state == incoming.state &&
                stored.assetId == incoming.assetId &&
                stored.contentSha256Hex == incoming.contentSha256Hex &&
                stored.debtCode == incoming.debtCode,
        ) { "Inline full-content binding SQL readback verification failed." }
    }
}
