/*
 * Exposes a candidate's outbound flag as a function value.
 */
package com.alnemex.android.ui.wallet

private val localCandidateIsOutbound: (ChatLocalTextBubbleInsertionCandidate) -> Boolean =
    ChatLocalTextBubbleInsertionCandidate::isOutbound
