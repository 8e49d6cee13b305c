/*
 * Runs markFastMaterialized inside expectedAuthority.mutate under the
 * accepted_attachment_fast_materialized label, so the repository update and its one-row check run
 * within that mutate block.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ProcessOwnedSendAuthority

private suspend fun markFastMaterializedThrough(
    expectedAuthority: ProcessOwnedSendAuthority,
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    fastMessageId: String,
    localPath: String
) {
    expectedAuthority.mutate("accepted_attachment_fast_materialized") {
        markFastMaterialized(
            dependencies = dependencies,
            fastMessageId = fastMessageId,
            localPath = localPath
        )
    }
}
