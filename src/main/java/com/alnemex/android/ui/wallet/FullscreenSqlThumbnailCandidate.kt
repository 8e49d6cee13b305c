/*
 * Pairs a media identity with a visibility flag and an optional compact thumbnail bitmap.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap

internal data class FullscreenSqlThumbnailCandidate(
    val identity: FullscreenSqlMediaIdentity,
    val visible: Boolean,
    val sqlThumbnail: SqlCompactBitmap?,
)
