/*
 * Accepts a message string and discards it without any effect.
 */
package com.alnemex.android.chat

private object ContextualOutboxBroadcasterLambda7 : suspend (String) -> Unit {
    // No-op handler.
    override suspend fun invoke(message: String) {
    }
}
