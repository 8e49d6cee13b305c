/*
 * Holds the outcome of storing one page of events; the applied receive sequence may be null.
 */
package com.alnemex.android.groups

data class GroupsFastFeedStorePageResult(
    val storedEvents: Int,
    val fullyDurable: Boolean,
    val appliedReceiveSeq: Long?,
)
