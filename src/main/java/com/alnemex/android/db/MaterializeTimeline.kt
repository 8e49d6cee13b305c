/*
 * Rebuilds timeline presentation rows for restored direct, group, Fast and outbox messages, then
 * reconciles restored group avatars, counting each outcome. Each kind of source id is normalized,
 * loaded from its DAO and turned into a projection bundle. That bundle is written with
 * replaceProjection and then passed to finalizeProjection with its media source, which reports
 * whether a visual postimage was bound or left as terminal debt. A missing source or owner row
 * throws and stops all later work. The counters become the returned result.
 */
package com.alnemex.android.db

internal suspend fun RestoredTimelinePresentationMaterializer.materializeTimeline(
    nowMillis: Long,
    request: RestoredTimelinePresentationRequest,
): RestoredTimelinePresentationResult {
    // Clamps the timestamp so every stamp written is at least 1; 0 or -5 both become 1.
    val now = nowMillis.coerceAtLeast(1L)
    var directTimelineEvents = 0
    var groupTimelineEvents = 0
    var fastTimelineEvents = 0
    var outboxTimelineEvents = 0
    var groupAvatarOwners = 0
    var visualPostimagesReplayed = 0
    var visualPostimageTerminalDebts = 0
    var visualPostimageAvatarDebts = 0

    // Non-positive ids are dropped and duplicates removed, so ids [3, 0, 3, 1] are processed as
    // [1, 3], in ascending order.
    request.directSourceIds
        .filter { it > 0L }
        .distinct()
        .sorted()
        .forEach { id ->
            val source = database.messageDao().getById(id)
                ?: error("Restored direct timeline source is missing for exact id $id.")
            val projection = source.toTimelineProjectionBundle(id, now)
            database.timelinePresentationDao().replaceProjection(projection)
            // The finalize outcome picks which media counter grows; NotRequired changes neither,
            // while the row itself is still counted below.
            when (finalizeProjection(projection, request.directMedia[id])) {
                RestoredVisualPostimage.Bound -> visualPostimagesReplayed += 1
                RestoredVisualPostimage.TerminalDebt -> visualPostimageTerminalDebts += 1
                RestoredVisualPostimage.NotRequired -> Unit
            }
            directTimelineEvents += 1
        }

    request.groupSourceIds
        .filter { it > 0L }
        .distinct()
        .sorted()
        .forEach { id ->
            val source = database.groupMessageDao().getById(id)
                ?: error("Restored group timeline source is missing for exact id $id.")
            val projection = source.toTimelineProjectionBundle(id, now)
            database.timelinePresentationDao().replaceProjection(projection)
            when (finalizeProjection(projection, request.groupMedia[id])) {
                RestoredVisualPostimage.Bound -> visualPostimagesReplayed += 1
                RestoredVisualPostimage.TerminalDebt -> visualPostimageTerminalDebts += 1
                RestoredVisualPostimage.NotRequired -> Unit
            }
            groupTimelineEvents += 1
        }

    // Fast ids are strings, trimmed before deduplication, so " a" and "a" collapse into one id and
    // blank ids are skipped.
    request.fastSourceIds
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
        .sorted()
        .forEach { id ->
            val source = database.fastMessageDao().getByFastMessageId(id)
                ?: error("Restored Fast timeline source is missing for exact id $id.")
            // The attachment may be null; it feeds both the projection and the fallback media
            // source.
            val attachment = database.fastAttachmentDao().getByFastMessageId(id)
            val projection = source.toTimelineProjectionBundle(attachment, now)
            database.timelinePresentationDao().replaceProjection(projection)
            // Media supplied in the request wins; otherwise the stored attachment's local and
            // preview paths are used, and with neither the media source is null.
            val fastSource = request.fastMedia[id]
                ?: attachment?.let {
                    RestoredTimelineMediaSource(
                        it.localPath,
                        it.previewPath,
                    )
                }
            when (finalizeProjection(projection, fastSource)) {
                RestoredVisualPostimage.Bound -> visualPostimagesReplayed += 1
                RestoredVisualPostimage.TerminalDebt -> visualPostimageTerminalDebts += 1
                RestoredVisualPostimage.NotRequired -> Unit
            }
            fastTimelineEvents += 1
        }

    request.outboxSourceIds
        .filter { it > 0L }
        .distinct()
        .sorted()
        .forEach { id ->
            val source = database.outboxMessageDao().getById(id)
                ?: error("Restored outbox timeline source is missing for exact id $id.")
            val projection = source.toTimelineProjectionBundle(id, now)
            database.timelinePresentationDao().replaceProjection(projection)
            when (finalizeProjection(projection, request.outboxMedia[id])) {
                RestoredVisualPostimage.Bound -> visualPostimagesReplayed += 1
                RestoredVisualPostimage.TerminalDebt -> visualPostimageTerminalDebts += 1
                RestoredVisualPostimage.NotRequired -> Unit
            }
            outboxTimelineEvents += 1
        }

    request.groupAvatarOwnerIds
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
        .sorted()
        .forEach { ownerGroupId ->
            val owner = database.groupConversationDao().get(ownerGroupId)
                ?: error("Restored group avatar owner is missing for exact id $ownerGroupId.")
            // When avatarAssetMutation returns null nothing is applied, and only the verification
            // check below runs.
            avatarAssetMutation(owner, now)?.let {
                database.presentationAssetDao().applyVerifiedGroupAvatarMutation(it)
            }
            // Only owners still lacking a verified restored avatar after the mutation step can
            // record a debt.
            if (!database.presentationAssetDao().hasVerifiedRestoredGroupAvatar(owner)) {
                // A null or non-positive update time becomes null, so no debt is recorded; 0 is
                // skipped while 5 records one.
                val updatedAtMillis = owner.avatarUpdatedAtMillis.takeIf { (it ?: 0L) > 0L }
                if (updatedAtMillis != null) {
                    // Record an upgrade debt for the unverified avatar and confirm it was stored.
                    val debtSource = groupAvatarPresentationUpgradeDebtSource(owner.groupId)
                    database.syncMarkerDao().upsert(
                        SyncMarkerEntity(
                            debtSource,
                            groupAvatarUpgradeRevisionToken(owner),
                            now,
                        ),
                    )
                    val marker = database.syncMarkerDao().get(debtSource)
                    // The read-back cursor must equal a freshly computed token; a missing marker
                    // yields null, fails the check and throws.
                    check(marker?.cursor == groupAvatarUpgradeRevisionToken(owner)) {
                        "Restored group avatar terminal debt was not persisted for $ownerGroupId."
                    }
                    visualPostimageAvatarDebts += 1
                }
            }
            // Every processed owner is counted here, whether or not a debt was recorded.
            groupAvatarOwners += 1
        }

    // Media bindings and terminal media debts are totals across all four message kinds, while
    // avatar debts come only from the owner loop.
    return RestoredTimelinePresentationResult(
        directRows = directTimelineEvents,
        groupRows = groupTimelineEvents,
        fastRows = fastTimelineEvents,
        outboxRows = outboxTimelineEvents,
        groupAvatarRows = groupAvatarOwners,
        compactMediaBindings = visualPostimagesReplayed,
        terminalMediaDebtRows = visualPostimageTerminalDebts,
        terminalGroupAvatarDebtRows = visualPostimageAvatarDebts,
    )
}
