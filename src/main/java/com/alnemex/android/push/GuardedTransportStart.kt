/*
 * Runs the transport-start callback at most once per shared flag.
 */
package com.alnemex.android.push

import kotlin.jvm.internal.Ref

private suspend fun guardedTransportStart(
    finalPostStarted: Ref.BooleanRef,
    onTransportStarted: suspend () -> Unit,
) {
    check(!finalPostStarted.element) {
        "Durable direct push attempted more than one final presence POST"
    }
    onTransportStarted()
    // Set after the callback, so a throwing callback leaves the flag clear.
    finalPostStarted.element = true
}
