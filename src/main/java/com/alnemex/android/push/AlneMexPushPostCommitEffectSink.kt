/*
 * Accepts suspend effects to run later instead of immediately.
 */
package com.alnemex.android.push

interface AlneMexPushPostCommitEffectSink {
    fun defer(effect: suspend () -> Unit)
}
