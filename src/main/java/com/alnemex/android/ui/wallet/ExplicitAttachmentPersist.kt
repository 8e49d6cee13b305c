/*
 * Saves one materialized file's absolute path as the attachment state of an expected timeline
 * presentation row, through the controller.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelineFullContentMaterializedFile
import com.alnemex.android.db.TimelinePayloadPresentationEntity

internal class ExplicitAttachmentPersist(
    private val controller: ChatAttachmentController,
    private val expected: TimelinePayloadPresentationEntity,
    private val materialized: TimelineFullContentMaterializedFile
) {
    suspend operator fun invoke() {
        // The status text, null and true are fixed here, so every call from this class writes the
        // same values.
        controller.persistSqlAttachmentState(expected, materialized.file.absolutePath, "ready_inline_sql", null, true)
    }
}
