/*
 * Submits a group join, loading a preview first when none is stored, and hands a non-null result
 * to onCompleted.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.groups.GroupsFastFeedJoinPreview

internal suspend fun submitGroupJoin(
    onPreview: suspend (String) -> GroupsFastFeedJoinPreview,
    onJoin: suspend (String, GroupsFastFeedJoinPreview) -> GroupJoinSubmissionResult?,
    onCompleted: (GroupJoinSubmissionResult) -> Unit,
    isBusy: MutableState<Boolean>,
    preview: MutableState<GroupsFastFeedJoinPreview?>,
    input: MutableState<String>,
) {
    isBusy.setBusy(true)
    val result = try {
        // Reuse the already loaded preview, otherwise load it first.
        val currentPreview = preview.readPreview()
            ?: onPreview(input.readInput())
        // Storing the preview lets a retry after a failed join skip the preview fetch.
        preview.setPreview(currentPreview)
        onJoin(input.readInput(), currentPreview)
    } finally {
        isBusy.setBusy(false)
    }
    // Runs after busy is cleared; a null result skips it.
    result?.let(onCompleted)
}
