package com.alnemex.android.protocol

/**
 * What on screen caused a receipt: the message was shown, its chat was opened, its attachment was
 * consumed (played or opened) or its visual preview was shown.
 */
enum class AlneMexReadReceiptTrigger {
    Display,
    Open,
    Consumed,
    PreviewDisplayed,
}
