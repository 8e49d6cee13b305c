/*
 * Replacement texts and deleted IDs for timeline messages, by target ID.
 */
package com.alnemex.android.ui.wallet

internal data class SqlTimelineControls(
    val editedTextByTargetId: Map<String, String>,
    val deletedTargetIds: Set<String>,
)
