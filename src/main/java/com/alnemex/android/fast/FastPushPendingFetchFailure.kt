package com.alnemex.android.fast

/** A Fast pending target whose fetch failed, with the error. */
data class FastPushPendingFetchFailure(
    val target: FastPushPendingTarget,
    val error: Throwable,
)
