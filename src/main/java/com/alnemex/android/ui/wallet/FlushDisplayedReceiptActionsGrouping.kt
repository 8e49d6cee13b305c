package com.alnemex.android.ui.wallet

// Groups prepared receipts by the wire value of their receipt state.
internal fun Iterable<ChatReceiptController.PreparedDisplayedReceipt>.groupingByReceiptState() =
    groupingBy { it.action.state.wireValue }
