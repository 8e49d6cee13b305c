/*
 * Lists the kinds of peer activity signal, each flagged by whether it counts as received-activity
 * evidence; only the first four do, while outbound, control and compatibility signals do not.
 */
package com.alnemex.android.push

enum class AlneMexPeerActivitySignal(
    val isReceivedActivityEvidence: Boolean,
) {
    RegisteredPeerStatus(isReceivedActivityEvidence = true),
    AcceptedPresence(isReceivedActivityEvidence = true),
    VisibleInboundNormalMessage(isReceivedActivityEvidence = true),
    VisibleInboundFastMessage(isReceivedActivityEvidence = true),
    OutboundMessage(isReceivedActivityEvidence = false),
    ControlMessage(isReceivedActivityEvidence = false),
    CompatibilitySignal(isReceivedActivityEvidence = false),
}
