/*
 * Pairs the commit and reveal transaction ids of one commit-reveal operation.
 */
package com.alnemex.android.profile

data class KnsCommitRevealResult(
    val commitTxId: String,
    val revealTxId: String,
)
