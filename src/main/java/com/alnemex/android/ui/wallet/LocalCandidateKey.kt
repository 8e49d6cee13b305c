/*
 * Exposes a candidate's key as a function value for use as a selector.
 */
package com.alnemex.android.ui.wallet

private val localCandidateKey: (ChatLocalTextBubbleInsertionCandidate) -> String =
    ChatLocalTextBubbleInsertionCandidate::key
