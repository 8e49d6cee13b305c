package com.alnemex.android.ui.wallet

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns one cancellable persistence task per key. The replacement is registered
 * before the old task is cancelled, and each task removes only its own entry
 * when it finishes.
 */
class ChatComposerCaptionPersistenceDebouncer<Key : Any>(
    private val scope: CoroutineScope,
    private val debounceMillis: Long,
    private val persist: suspend (Key) -> Unit,
) {
    private val jobs = ConcurrentHashMap<Key, Job>()

    fun schedule(key: Key) {
        // Lazy start registers the job in the map before it can run and remove itself.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val current = currentCoroutineContext()[Job]
            try {
                delay(debounceMillis)
                persist(key)
            } finally {
                // Removes only if still mapped to this job, so a superseded task never evicts its
                // replacement.
                current?.let { jobs.remove(key, it) }
            }
        }
        // The replacement is stored first, then the previous task for the key is cancelled.
        jobs.put(key, job)?.cancel()
        job.start()
    }

    fun cancel(key: Key) {
        jobs.remove(key)?.cancel()
    }

    fun cancelAll() {
        jobs.values.forEach(Job::cancel)
        jobs.clear()
    }
}
