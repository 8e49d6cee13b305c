package com.alnemex.android.push

/**
 * Queues suspend work to run later instead of at the call site.
 */
internal interface AlneMexPushPostCommitEffectSink {
    fun defer(effect: suspend () -> Unit)
}
