/*
 * Marks a fast attachment's message as materialized at a local path through
 * FastAttachmentRepository, and throws IllegalStateException unless exactly one row was updated.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.fast.FastAttachmentRepository

internal suspend fun markFastMaterialized(
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    fastMessageId: String,
    localPath: String
) {
    val updated = FastAttachmentRepository(dependencies.database).markMaterialized(
        fastMessageId = fastMessageId,
        localPath = localPath
    )
    check(updated == 1) { "accepted_attachment_fast_thumbnail_postimage" }
}
