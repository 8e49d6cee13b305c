/*
 * Bundles per-target edited text and its presentation entity with the set of deleted target ids.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePayloadPresentationEntity

private data class GroupSqlTimelineControls(
    val editedTextByTargetId: Map<String, Pair<String, TimelinePayloadPresentationEntity>>,
    val deletedTargetIds: Set<String>
)
