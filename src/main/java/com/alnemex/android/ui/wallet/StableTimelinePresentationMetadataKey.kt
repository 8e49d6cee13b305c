/*
 * Key whose equality decides whether a generation may update bitmaps in place.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationReadiness

internal data class StableTimelinePresentationMetadataKey(
    val authority: Any,
    val metadataAuthoritative: Boolean,
    val readiness: TimelinePresentationReadiness
)
