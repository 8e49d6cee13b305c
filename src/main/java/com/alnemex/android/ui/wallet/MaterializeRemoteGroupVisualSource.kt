/*
 * A suspending pass-through that hands a source id and revision to the given materializer.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.RemoteGroupVisualSqlMaterializer

internal suspend fun materializeRemoteGroupVisualSource(
    materializer: RemoteGroupVisualSqlMaterializer,
    sourceId: String,
    sourceRevision: String
) {
    materializer.materialize(sourceId, sourceRevision)
}
