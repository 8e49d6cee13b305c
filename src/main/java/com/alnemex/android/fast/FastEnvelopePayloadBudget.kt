package com.alnemex.android.fast

/** True when this throwable or any of its causes is a FastPushPayloadTooLargeException. */
fun Throwable.isTerminalFastPushPayloadFailure(): Boolean = generateSequence(this) { it.cause }
    .any { supplier -> supplier is FastPushPayloadTooLargeException }
