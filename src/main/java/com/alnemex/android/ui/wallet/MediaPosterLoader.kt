/*
 * Fetches a media poster from the timeline presentation repository for one fullscreen media
 * identity.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePresentationRepository

/**
 * A new repository is created over the database on every call. The identity's source revision is
 * passed as the expected revision.
 */
internal suspend fun loadExactMediaPoster(
    contentDatabase: AlneMexDatabase,
    identity: FullscreenSqlMediaIdentity
): SqlCompactBitmap? =
    TimelinePresentationRepository(contentDatabase).loadExactMediaPosterOnce(
        sourceKind = identity.sourceKind,
        sourceId = identity.sourceId,
        expectedSourceRevision = identity.sourceRevision
    )
