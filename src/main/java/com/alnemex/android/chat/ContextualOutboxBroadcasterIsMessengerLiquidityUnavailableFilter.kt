/*
 * Matches IllegalArgumentException and its subclasses; null and all other values give false.
 */
package com.alnemex.android.chat

object ContextualOutboxBroadcasterIsMessengerLiquidityUnavailableFilter : (Any?) -> Boolean {
    override fun invoke(error: Any?) = error is IllegalArgumentException
}
