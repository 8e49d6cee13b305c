/*
 * Checks how AlneMexOutboxBackgroundDrainWorker.enqueue chooses a WorkManager policy and tracks
 * submissions still in flight. hookSubmissions replaces the enqueue call with a stub that checks
 * the unique work name, records each policy and returns an Operation whose result future the test
 * settles by hand. schedulerStateForTests reports a triple that the assertions follow from (0, 2,
 * {1, 2}) to (1, 1, {}) as futures fail or succeed.
 */
package com.alnemex.android.chat

import androidx.lifecycle.MutableLiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.Operation
import androidx.work.impl.utils.futures.SettableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlneMexOutboxBackgroundDrainWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each entry pairs the policy given to the stub with the future the test later completes, as
     * WorkManager would once the enqueue finishes.
     */
    private val submitted = mutableListOf<Pair<ExistingWorkPolicy, SettableFuture<Operation.State.SUCCESS>>>()

    private fun hookSubmissions() {
        // Clearing the scheduler state first lets fence numbers start at 1, which the later
        // triples depend on.
        AlneMexOutboxBackgroundDrainWorker.resetSchedulerStateForTests()
        AlneMexOutboxBackgroundDrainWorkerTestHooks.enqueueUniqueWork = { _, name, policy, _ ->
            assertEquals("alnemex-background-outbox-drain", name)
            val result = SettableFuture.create<Operation.State.SUCCESS>()
            submitted += policy to result
            object : Operation {
                override fun getState() = MutableLiveData<Operation.State>()
                override fun getResult() = result
            }
        }
    }

    /**
     * The hooks are reset after each test so the stub does not carry over into other tests.
     */
    @After
    fun reset() = AlneMexOutboxBackgroundDrainWorkerTestHooks.reset()

    @Test
    fun immediateDrainReplacesAndOnlyASettledReplacementRaisesTheFence() {
        hookSubmissions()
        AlneMexOutboxBackgroundDrainWorker.enqueue(app, "send", initialDelaySeconds = 0L)
        AlneMexOutboxBackgroundDrainWorker.enqueue(app, "retry", initialDelaySeconds = 0L)
        // Both immediate drains, with a delay of 0, use REPLACE.
        assertEquals(listOf(ExistingWorkPolicy.REPLACE, ExistingWorkPolicy.REPLACE), submitted.map { it.first })
        // Both wait on WorkManager; the newest fence is the second one.
        assertEquals(Triple(0L, 2L, setOf(1L, 2L)), AlneMexOutboxBackgroundDrainWorker.schedulerStateForTests())

        // Failing the second submission drops fence 2 from the pending set and the newest fence
        // falls back to 1. The first value stays 0 because nothing has succeeded yet.
        submitted[1].second.setException(IllegalStateException("enqueue failed"))
        assertEquals(Triple(0L, 1L, setOf(1L)), AlneMexOutboxBackgroundDrainWorker.schedulerStateForTests())
        // Success of the first replacement raises the first value to 1 and empties the pending
        // set.
        submitted[0].second.set(Operation.SUCCESS as Operation.State.SUCCESS)
        assertEquals(Triple(1L, 1L, emptySet<Long>()), AlneMexOutboxBackgroundDrainWorker.schedulerStateForTests())

        // A later delayed drain keeps the queued worker instead of replacing it.
        AlneMexOutboxBackgroundDrainWorker.enqueue(app, "later", initialDelaySeconds = 30L)
        assertEquals(ExistingWorkPolicy.KEEP, submitted.last().first)
    }
}
