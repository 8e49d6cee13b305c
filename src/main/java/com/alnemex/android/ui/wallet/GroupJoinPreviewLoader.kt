/*
 * Fetches a join preview for the current input into the preview state while the busy flag is held.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.groups.GroupsFastFeedJoinPreview

internal suspend fun loadGroupJoinPreview(
    onPreview: suspend (String) -> GroupsFastFeedJoinPreview,
    isBusy: MutableState<Boolean>,
    input: MutableState<String>,
    preview: MutableState<GroupsFastFeedJoinPreview?>,
) {
    isBusy.setBusy(true)
    try {
        preview.setPreview(onPreview(input.readInput()))
    } finally {
        isBusy.setBusy(false)
    }
}
