/*
 * Binds a materialized relay file to a presentation's source by absolute path, passing the
 * presentation's source revision as the expected one.
 */
package com.alnemex.android.db

import java.io.File

private suspend fun bindRelayPostimage(
    recovery: TimelineVisualPostimageRecovery,
    presentation: TimelinePayloadPresentationEntity,
    file: File,
): Boolean = recovery.thumbnailMaterializer.bindMaterializedFile(
    sourceKind = presentation.sourceKind,
    sourceId = presentation.sourceId,
    localPath = file.absolutePath,
    expectedSourceRevision = presentation.sourceRevision,
)
