/*
 * Names the three results that applying an internal receipt can report.
 */
package com.alnemex.android.chat

enum class InternalReceiptApplyOutcome {
    NotReceipt,
    Applied,
    PendingTarget,
}
