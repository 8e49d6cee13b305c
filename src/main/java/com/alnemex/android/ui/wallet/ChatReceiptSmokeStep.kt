/*
 * One receipt smoke event with an optional expected receipt state and a note.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexReadReceiptState

data class ChatReceiptSmokeStep(
    val event: ChatReceiptSmokeEvent,
    val expectedState: AlneMexReadReceiptState?,
    val note: String
)
