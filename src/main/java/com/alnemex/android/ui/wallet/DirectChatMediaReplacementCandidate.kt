package com.alnemex.android.ui.wallet

/** Timeline row index and creation time of a media replacement candidate. */
internal data class DirectChatMediaReplacementCandidate(
    val rowIndex: Int,
    val createdAtMillis: Long,
)
