package com.alnemex.android.ui.wallet

/** Aggregated emoji reaction with its reactors and latest event. */
data class ChatReactionModel(
    val emoji: String,
    val count: Int,
    val includesCurrentUser: Boolean,
    val reactorStableIds: List<String> = emptyList(),
    val lastEventAtMillis: Long = 0L,
    val lastEventOrder: Long = 0L,
    val lastEventId: String = "",
)
