/*
 * Holds the restored timeline rows to present, keyed by source id for the direct, group, fast and
 * outbox kinds, plus group avatar owners and media sources per kind. Every field defaults to
 * empty. Fast sources use String ids, while the other kinds use Long ids.
 */
package com.alnemex.android.db

data class RestoredTimelinePresentationRequest(
    val directSourceIds: Set<Long> = emptySet(),
    val groupSourceIds: Set<Long> = emptySet(),
    val fastSourceIds: Set<String> = emptySet(),
    val outboxSourceIds: Set<Long> = emptySet(),
    val groupAvatarOwnerIds: Set<String> = emptySet(),
    val directMedia: Map<Long, RestoredTimelineMediaSource> = emptyMap(),
    val groupMedia: Map<Long, RestoredTimelineMediaSource> = emptyMap(),
    val fastMedia: Map<String, RestoredTimelineMediaSource> = emptyMap(),
    val outboxMedia: Map<Long, RestoredTimelineMediaSource> = emptyMap(),
)
