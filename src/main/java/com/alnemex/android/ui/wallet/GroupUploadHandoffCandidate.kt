/*
 * Records a timeline row's source, its revision, and whether its bitmap is usable.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationSourceKey

internal data class GroupUploadHandoffCandidate(
    val source: TimelinePresentationSourceKey,
    val sourceRevision: String,
    val baseMediaBitmapAvailable: Boolean,
)
