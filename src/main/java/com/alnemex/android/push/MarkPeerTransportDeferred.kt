/*
 * Marks peer transport deferred by setting the shared flag to true.
 */
package com.alnemex.android.push

import kotlin.jvm.internal.Ref

private suspend fun markPeerTransportDeferred(
    peerTransportDeferred: Ref.BooleanRef,
) {
    peerTransportDeferred.element = true
}
