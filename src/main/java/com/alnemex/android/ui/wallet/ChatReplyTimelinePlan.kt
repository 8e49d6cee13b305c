/*
 * Groups the timeline's reply items together with its list of lanes.
 */
package com.alnemex.android.ui.wallet

internal data class ChatReplyTimelinePlan(
    val items: List<ChatReplyTimelineItem>,
    val lanes: List<ChatReplyTimelineLane>,
)
