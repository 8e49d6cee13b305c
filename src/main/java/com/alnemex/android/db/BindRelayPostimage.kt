package com.alnemex.android.db

import java.io.File

/**
 * The binding is checked against the presentation's current sourceRevision.
 */
private suspend fun bindRelayPostimage(
    recovery: TimelineVisualPostimageRecovery,
    presentation: TimelinePayloadPresentationEntity,
    file: File,
): Boolean = recovery.thumbnailMaterializer.bindMaterializedFile(
    sourceKind = presentation.sourceKind,
    sourceId = presentation.sourceId,
    filePath = file.absolutePath,
    expectedRevision = presentation.sourceRevision,
)
