package com.alnemex.android.fast

/** A Fast pending target whose fetch failed, with the error. */
internal data class FastPushPendingFetchFailure(
    val target: FastPushPendingTarget,
    val error: Throwable,
)
