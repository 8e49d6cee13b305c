/*
 * Suspend predicate that returns false for every prepared contextual outbox transaction.
 */
package com.alnemex.android.chat

private object ContextualOutboxBroadcasterBroadcastLambda3 : suspend (PreparedContextualOutboxTransaction) -> Boolean {
    override suspend fun invoke(prepared: PreparedContextualOutboxTransaction) =
        false
}
