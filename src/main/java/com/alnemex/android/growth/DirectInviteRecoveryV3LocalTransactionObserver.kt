/*
 * Single-method callback that receives one of seven named checkpoints covering a local write
 * transaction, from before it begins through commit.
 */
package com.alnemex.android.growth

internal fun interface DirectInviteRecoveryV3LocalTransactionObserver {
    enum class Point {
        BeforeTransaction,
        AfterContact,
        AfterConversation,
        AfterDedupe,
        AfterBlockedBarrier,
        BeforeCommit,
        AfterCommit,
    }

    suspend fun observe(point: Point)
}
