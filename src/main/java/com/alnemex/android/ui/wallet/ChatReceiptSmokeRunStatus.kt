/*
 * Outcome of evaluating one smoke step against its observation.
 */
package com.alnemex.android.ui.wallet

enum class ChatReceiptSmokeRunStatus {
    Ready,
    WaitingForPeer,
    Passed,
    Failed
}
