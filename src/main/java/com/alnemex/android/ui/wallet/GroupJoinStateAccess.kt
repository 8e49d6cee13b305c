/*
 * Small extension helpers that read and write the join flow's MutableState values: the busy flag,
 * the typed input and the fetched join preview.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.groups.GroupsFastFeedJoinPreview

internal fun MutableState<Boolean>.setBusy(busy: Boolean) { value = busy }

internal fun MutableState<String>.readInput(): String = value

internal fun MutableState<GroupsFastFeedJoinPreview?>.readPreview(): GroupsFastFeedJoinPreview? = value

internal fun MutableState<GroupsFastFeedJoinPreview?>.setPreview(preview: GroupsFastFeedJoinPreview?) { value = preview }
