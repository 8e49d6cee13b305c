package com.alnemex.android.fast

const val fastReceiptWakeType: String = "alnemex_fast_receipt_v1"

/**
 * 7 days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
 */
private const val fastReceiptWakeTtlMillis: Long = 7 * 24 * 60 * 60 * 1000L

fun FastPushSendResult.isDurableFastReceiptSuccessFor(expectedFastMessageId: String): Boolean =
    fastMessageId == expectedFastMessageId && ok && accepted
