package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePayloadPresentationEntity
import java.io.File

/**
 * Publishes the resolved cache file as the ready SQL attachment materialization state.
 */
internal class ChatAttachmentSettlement(
    private val controller: ChatAttachmentController,
    private val expected: TimelinePayloadPresentationEntity,
    private val resolved: File
) {
    suspend operator fun invoke() {
        // Publishes the absolute cache path under status "ready" with the error cleared.
        controller.persistSqlAttachmentState(expected, resolved.absolutePath, "ready", null, true)
    }
}
