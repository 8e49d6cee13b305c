/*
 * Pairs a read-receipt state with the trigger that caused it, as ChatReceiptStatePolicy returns
 * it.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.protocol.AlneMexReadReceiptTrigger

data class ChatReceiptStateAction(
    val state: AlneMexReadReceiptState,
    val trigger: AlneMexReadReceiptTrigger
)
