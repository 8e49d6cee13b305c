/*
 * Holds string constants: an internal parity marker and a public status code for pending
 * insufficient funds.
 */
package com.alnemex.android.growth

object DirectInviteProductRuntimeContract {
    internal const val parityMarker: String =
        "contact-growth-direct-invite-runtime-orchestrator-v1"

    const val pendingInsufficientFunds: String = "pending_insufficient_funds"
}
