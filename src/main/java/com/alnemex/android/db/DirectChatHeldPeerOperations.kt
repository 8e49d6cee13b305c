/*
 * Coroutine context element that carries the set of normalized peer addresses whose locks the
 * current coroutine holds.
 */
package com.alnemex.android.db

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class DirectChatHeldPeerOperations(
    val peers: Set<String>,
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<DirectChatHeldPeerOperations>
}
