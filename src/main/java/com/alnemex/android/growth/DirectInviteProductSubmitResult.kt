/*
 * Outcome of submitting a prepared transaction: accepted with its transaction id, ambiguous, or a
 * security-terminal failure.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteProductSubmitResult {
    class Accepted(
        val transactionId: String
    ) : DirectInviteProductSubmitResult

    data object Ambiguous : DirectInviteProductSubmitResult
    data object SecurityTerminal : DirectInviteProductSubmitResult
}
