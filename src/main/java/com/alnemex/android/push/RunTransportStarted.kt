/*
 * Like guardedTransportStart but without the once-only check: callback first, then flag.
 */
package com.alnemex.android.push

import kotlin.jvm.internal.Ref

private suspend fun runTransportStarted(
    onTransportStarted: suspend () -> Unit,
    finalPostStarted: Ref.BooleanRef,
) {
    onTransportStarted()
    finalPostStarted.element = true
}
