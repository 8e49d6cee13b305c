/*
 * Value record of one viewport reading: optional first/last item index, offset and size, plus
 * counts and viewport bounds.
 */
package com.alnemex.android.ui.wallet

internal data class GroupTimelineViewportObservation(
    val firstVisibleItemIndex: Int?,
    val firstVisibleItemOffset: Int?,
    val firstVisibleItemSize: Int?,
    val lastVisibleItemIndex: Int?,
    val lastVisibleItemOffset: Int?,
    val lastVisibleItemSize: Int?,
    val visibleItemCount: Int,
    val viewportStartOffset: Int,
    val viewportEndOffset: Int,
    val totalItemCount: Int,
    val rowCount: Int,
)
