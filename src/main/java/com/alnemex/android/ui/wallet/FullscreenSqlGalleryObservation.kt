/*
 * Pairs a timeline presentation snapshot with whether its metadata is authoritative.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationSnapshot

internal data class FullscreenSqlGalleryObservation(
    val snapshot: TimelinePresentationSnapshot,
    val metadataAuthoritative: Boolean
)
