/*
 * Send outcomes: accepted with a message id, retryable, or security terminal.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteFastHandoffSendResult {
    class Accepted(val fastMessageId: String) : DirectInviteFastHandoffSendResult
    data object Retryable : DirectInviteFastHandoffSendResult
    data object SecurityTerminal : DirectInviteFastHandoffSendResult
}
