/*
 * Holds one active job atomically; replace cancels its predecessor, and clearIf clears only when
 * the given job is still current, leaving newer jobs untouched.
 */
package com.alnemex.android.ui.wallet

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job

internal class FullscreenMediaOpenJobOwner {
    private val activeJob = AtomicReference<Job?>(null)

    fun replace(job: Job) {
        activeJob.getAndSet(job)?.cancel()
    }

    fun cancel() {
        activeJob.getAndSet(null)?.cancel()
    }

    fun clearIf(job: Job): Boolean =
        activeJob.compareAndSet(job, null)

    internal fun activeJobForTesting(): Job? =
        activeJob.get()
}
