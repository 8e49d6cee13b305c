/*
 * Coordinates access to a fixed set of Room databases so that ordinary transactions, reads,
 * database opens and external mutations can run concurrently, while a restore gets exclusive
 * access with no normal operation in flight. Every shared counter and map is guarded by one
 * monitor; blocked callers wait on it, and each release that could unblock someone calls
 * notifyAll. Writers are preferred: once an exclusive acquisition is waiting, new root normal
 * operations queue behind it, but nested ones on a thread already inside a normal operation
 * proceed so the exclusive can drain them. Ownership is tracked per thread with thread-locals, and
 * two coroutine context elements copy a read lease or exclusive token onto whichever thread a
 * coroutine resumes on.
 */
package com.alnemex.android.wallet

import androidx.room.RoomDatabase
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

object WalletV2AdvancedPersistenceGate {
    /**
     * Only databases whose name appears here are tracked; register ignores all others, and the
     * participant-open methods reject other names.
     */
    val DatabaseNames: List<String> = listOf(
        "alnemex-wallet-payment-ledger.db",
        "alnemex-wallet-payment-valuation.db",
        "alnemex-wallet-identity-v1.db",
        "alnemex-wallet-programmable-backup-material-v1.db",
        "alnemex-wallet-scheduled-payments-v1.db",
        "alnemex-wallet-vault-lifecycle-v1.db",
        "alnemex-wallet-inactivity-lifecycle-v1.db",
    )

    private val monitor = Object()
    /**
     * Every registered managed database, keyed by instance identity rather than equals.
     */
    private val managedDatabases = IdentityHashMap<RoomDatabase, String>()
    /**
     * Databases opened inside withRestoreParticipantOpen; transactions on them bypass the gate,
     * and each must be unregistered before the last exclusive holder releases.
     */
    private val restoreDatabases = IdentityHashMap<RoomDatabase, Unit>()
    /**
     * Databases registered while their thread held an opening token, mapped to that token so the
     * open's finally block can drop them.
     */
    private val openingDatabases = IdentityHashMap<RoomDatabase, Any>()
    /**
     * Read lease token mapped to its retain count.
     */
    private val normalReadLeases = IdentityHashMap<Any, Int>()
    /**
     * Per-thread nesting count of normal operations; above zero, a thread skips the
     * writer-preference wait.
     */
    private val normalDepth = ThreadLocal.withInitial { 0 }
    private val restoreMutationDepth = ThreadLocal.withInitial { 0 }
    private val openingToken = ThreadLocal<Any?>()
    private val exclusiveTokenOnThread = ThreadLocal<Any?>()
    private val restoringDatabaseName = ThreadLocal<String?>()

    /**
     * Normal operations plus read lease holds across all threads; an exclusive acquisition waits
     * for this to reach zero.
     */
    private var activeNormalOperations = 0
    private var activeExclusiveToken: Any? = null
    /**
     * Reentrant hold count for the current exclusive token; the token is cleared only when the
     * count drops from 1.
     */
    private var activeExclusiveHolders = 0
    /**
     * Exclusive acquisitions currently blocked or being granted; while this is above zero, new
     * root normal operations wait.
     */
    private var waitingExclusiveOperations = 0

    /**
     * Links a database instance to the current thread's scope: inside withParticipantOpen it is
     * tagged as being opened, and inside withRestoreParticipantOpen for the same name it becomes a
     * restore participant, which requires this thread to hold the active exclusive token.
     */
    fun register(database: RoomDatabase, databaseName: String?) {
        // A null name fails this test, so the requireNotNull below cannot throw.
        if (databaseName !in DatabaseNames) return
        synchronized(monitor) {
            managedDatabases[database] = requireNotNull(databaseName)
            openingToken.get()?.let { token -> openingDatabases[database] = token }
            if (restoringDatabaseName.get() == databaseName) {
                requireActiveExclusiveToken()
                restoreDatabases[database] = Unit
            }
        }
    }

    fun unregister(database: RoomDatabase) {
        synchronized(monitor) {
            managedDatabases.remove(database)
            restoreDatabases.remove(database)
            openingDatabases.remove(database)
        }
    }

    /**
     * Returns false, counting nothing, for unmanaged databases and for those under restore or
     * being opened, since those already run under an enclosing scope; only a true result is undone
     * by exitTransaction.
     */
    fun enterTransaction(database: RoomDatabase): Boolean = synchronized(monitor) {
        if (!managedDatabases.containsKey(database) ||
                restoreDatabases.containsKey(database) ||
                openingDatabases.containsKey(database)) {
            return@synchronized false
        }
        val nested = normalOperationDepth() > 0
        // A thread that owns the exclusive token would wait on itself here forever, so it is
        // rejected up front.
        if (!nested) requireNoExclusiveOwnerUpgrade()
        // Example: thread A is inside one operation (active 1) and a restore is waiting (waiting
        // 1). A's nested call passes and makes active 2, while a fresh call from thread B waits
        // until the restore has been granted and released.
        while (!nested &&
            (activeExclusiveToken != null || waitingExclusiveOperations > 0)
        ) {
            waitForGate()
        }
        activeNormalOperations = Math.addExact(activeNormalOperations, 1)
        normalDepth.set(Math.addExact(normalOperationDepth(), 1))
        true
    }

    /**
     * Undoes one successful enterTransaction or enterNormalOperation on this thread; the last one
     * out wakes a waiting exclusive acquisition.
     */
    fun exitTransaction() {
        synchronized(monitor) {
            val depth = normalOperationDepth()
            check(depth > 0 && activeNormalOperations > 0)
            normalDepth.set(depth - 1)
            activeNormalOperations -= 1
            if (activeNormalOperations == 0) monitor.notifyAll()
        }
    }

    /**
     * Runs a database open as a normal operation and tags each database registered on this thread
     * during the block, so that database's own transactions are not counted a second time.
     */
    fun <T> withParticipantOpen(databaseName: String, block: () -> T): T {
        require(databaseName in DatabaseNames)
        // Opens of a restore participant happen under the exclusive lease, so entering a normal
        // operation here would fail the upgrade check.
        if (restoringDatabaseName.get() == databaseName) return block()
        // Opens do not nest on one thread.
        check(openingToken.get() == null)
        val token = Any()
        openingToken.set(token)
        var entered = false
        return try {
            enterNormalOperation()
            entered = true
            block()
        } finally {
            // Tagged databases are untagged whether the open succeeded or threw; entered keeps the
            // code from exiting an operation that was never entered.
            synchronized(monitor) { openingDatabases.entries.removeAll { it.value === token } }
            if (entered) exitNormalOperation()
            openingToken.remove()
        }
    }

    /**
     * Marks databases of this name registered on this thread during the block as restore
     * participants; the caller must already hold the exclusive token on this thread.
     */
    fun <T> withRestoreParticipantOpen(databaseName: String, block: () -> T): T {
        require(databaseName in DatabaseNames)
        synchronized(monitor) { requireActiveExclusiveToken() }
        check(restoringDatabaseName.get() == null)
        restoringDatabaseName.set(databaseName)
        return try {
            block()
        } finally {
            restoringDatabaseName.remove()
        }
    }

    suspend fun <T> withExclusiveRestoreLease(block: suspend () -> T): T = withExclusiveRestoreLeaseInternal({}, block)

    internal suspend fun <T> withExclusiveRestoreLeaseForTesting(afterGrant: suspend () -> Unit, block: suspend () -> T): T =
        withExclusiveRestoreLeaseInternal(afterGrant, block)

    private suspend fun <T> withExclusiveRestoreLeaseInternal(afterGrant: suspend () -> Unit, block: suspend () -> T): T {
        // Reentry: a nested call under the same still-active token only raises the holder count;
        // if that token was already released, retainExclusive fails and a fresh lease is acquired.
        coroutineContext[ExclusiveRestoreContextKey]?.let { existing ->
            if (retainExclusive(existing.token)) {
                try {
                    coroutineContext.ensureActive()
                    return block()
                } finally {
                    releaseExclusive(existing.token)
                }
            }
        }
        // Read lease holders and normal operation threads count toward activeNormalOperations, so
        // waiting for zero from inside one would never finish.
        check(coroutineContext[NormalReadContextKey] == null) { "Wallet-V2 normal evidence owner cannot upgrade to an exclusive raw restore" }
        check(normalOperationDepth() == 0) { "Wallet-V2 normal mutation owner cannot upgrade to an exclusive raw restore" }
        // Set inside the blocking call so the finally releases a granted token even if the
        // coroutine is cancelled before runInterruptible returns it.
        val acquired = AtomicReference<Any?>()
        try {
            // The monitor wait blocks a thread, so it runs on IO; cancellation interrupts it, and
            // waitForGate rethrows the InterruptedException.
            val token = runInterruptible(Dispatchers.IO) {
                acquireExclusive().also { acquired.set(it) }
            }
            // Test hook that runs after the grant but before the token is installed in the
            // context.
            afterGrant()
            coroutineContext.ensureActive()
            // The context element writes the token into exclusiveTokenOnThread on each thread the
            // block resumes on, which the restore-scoped methods check.
            return withContext(ExclusiveRestoreContext(token)) {
                WalletV2ProtectedStateEvidenceSourceProvider.closeProcessSidecarsForExclusiveRestore()
                block()
            }
        } finally {
            // getAndSet releases this acquisition at most once.
            acquired.getAndSet(null)?.let(::releaseExclusive)
        }
    }

    /**
     * Read lease for suspending code: it counts as a normal operation so exclusives wait for it,
     * and it is reentrant through the coroutine context.
     */
    internal suspend fun <T> withNormalReadLease(block: suspend () -> T): T {
        coroutineContext[NormalReadContextKey]?.let { existing ->
            if (retainNormalReadLease(existing.token)) {
                try {
                    coroutineContext.ensureActive()
                    return block()
                } finally {
                    releaseNormalReadLease(existing.token)
                }
            }
        }
        // The exclusive owner would otherwise wait on its own token.
        check(coroutineContext[ExclusiveRestoreContextKey] == null) { "Wallet-V2 evidence reads are forbidden inside an exclusive raw restore" }
        // A NormalReadContext whose lease has been released adds nothing to normalDepth, so any
        // depth above zero counts as nested.
        val nestedOnEntry = normalOperationDepth() > 0
        val acquired = AtomicReference<Any?>()
        try {
            val token = runInterruptible(Dispatchers.IO) {
                acquireNormalReadLease(nestedOnEntry).also { acquired.set(it) }
            }
            coroutineContext.ensureActive()
            return withContext(NormalReadContext(token)) {
                block()
            }
        } finally {
            acquired.getAndSet(null)?.let(::releaseNormalReadLease)
        }
    }

    fun <T> withExternalMutation(block: () -> T): T {
        // Inside withRestoreExternalMutation the exclusive lease already covers the work, and
        // entering a normal operation there would trip the upgrade check.
        if (restoreMutationOperationDepth() > 0) return block()
        enterNormalOperation(); return try { block() } finally { exitNormalOperation() }
    }

    /**
     * Must run on a thread carrying the active exclusive token; the depth lets nested calls, and
     * withExternalMutation inside them, run directly.
     */
    fun <T> withRestoreExternalMutation(block: () -> T): T {
        synchronized(monitor) { requireActiveExclusiveToken() }
        val depth = restoreMutationOperationDepth()
        restoreMutationDepth.set(Math.addExact(depth, 1))
        return try {
            block()
        } finally {
            // Restores the outer depth, for example 2 back to 1, or clears the thread-local when
            // leaving the outermost call.
            if (depth == 0) restoreMutationDepth.remove() else restoreMutationDepth.set(depth)
        }
    }

    /**
     * Same admission rule as enterTransaction, without the database checks.
     */
    private fun enterNormalOperation() {
        synchronized(monitor) {
            val nested = normalOperationDepth() > 0
            if (!nested) requireNoExclusiveOwnerUpgrade()
            while (!nested &&
                (activeExclusiveToken != null || waitingExclusiveOperations > 0)
            ) {
                waitForGate()
            }
            activeNormalOperations = Math.addExact(activeNormalOperations, 1)
            normalDepth.set(Math.addExact(normalOperationDepth(), 1))
        }
    }

    private fun exitNormalOperation() {
        exitTransaction()
    }

    private fun normalOperationDepth(): Int = normalDepth.get() ?: 0

    private fun restoreMutationOperationDepth(): Int = restoreMutationDepth.get() ?: 0

    /**
     * Registering as waiting first stops new root normal operations, so the running ones can
     * drain.
     */
    private fun acquireExclusive(): Any = synchronized(monitor) {
        waitingExclusiveOperations = Math.addExact(waitingExclusiveOperations, 1)
        try {
            while (activeExclusiveToken != null || activeNormalOperations > 0) {
                waitForGate()
            }
            check(activeExclusiveHolders == 0)
            Any().also { token ->
                activeExclusiveToken = token
                activeExclusiveHolders = 1
            }
        } finally {
            // Runs on success and on interruption; the notify lets root normal operations queued
            // behind this waiter recheck.
            waitingExclusiveOperations -= 1
            monitor.notifyAll()
        }
    }

    /**
     * Counts toward activeNormalOperations but not normalDepth; NormalReadContext adds the depth
     * while the lease is held.
     */
    private fun acquireNormalReadLease(nestedOnEntry: Boolean): Any = synchronized(monitor) {
        requireNoExclusiveOwnerUpgrade()
        while (activeExclusiveToken != null ||
            // Only a root read queues behind a waiting exclusive owner; a nested read
            // already sits inside a normal operation and may proceed.
            (!nestedOnEntry && waitingExclusiveOperations > 0)
        ) {
            waitForGate()
        }
        Any().also { token ->
            normalReadLeases[token] = 1
            activeNormalOperations = Math.addExact(activeNormalOperations, 1)
        }
    }

    private fun retainNormalReadLease(token: Any): Boolean = synchronized(monitor) {
        // Returns false once the token's last hold has been released, so the caller acquires a new
        // lease.
        val depth = normalReadLeases[token] ?: return false
        normalReadLeases[token] = Math.addExact(depth, 1)
        activeNormalOperations = Math.addExact(activeNormalOperations, 1)
        true
    }

    private fun releaseNormalReadLease(token: Any) {
        synchronized(monitor) {
            val depth = requireNotNull(normalReadLeases[token])
            // The token leaves the map only when its count reaches zero; for example, 2 holds
            // become 1, and then the entry is removed.
            if (depth == 1) normalReadLeases.remove(token) else normalReadLeases[token] = depth - 1
            check(activeNormalOperations > 0)
            activeNormalOperations -= 1
            if (activeNormalOperations == 0) monitor.notifyAll()
        }
    }

    private fun retainExclusive(token: Any): Boolean = synchronized(monitor) {
        if (activeExclusiveToken !== token) return false
        check(activeExclusiveHolders > 0)
        activeExclusiveHolders = Math.addExact(activeExclusiveHolders, 1)
        true
    }

    private fun releaseExclusive(token: Any) {
        synchronized(monitor) {
            check(activeExclusiveToken === token && activeExclusiveHolders > 0)
            if (activeExclusiveHolders > 1) {
                activeExclusiveHolders -= 1
                return
            }
            // Restore participants must be unregistered before the final release.
            check(restoreDatabases.isEmpty()) {
                "Wallet-V2 restore participant database remained open after restore"
            }
            activeExclusiveHolders = 0
            activeExclusiveToken = null
            monitor.notifyAll()
        }
    }

    private fun requireActiveExclusiveToken() {
        val token = exclusiveTokenOnThread.get()
        // Also fails when no exclusive is active, since both values would then be null.
        check(token === activeExclusiveToken && token != null)
    }

    private fun requireNoExclusiveOwnerUpgrade() {
        check(activeExclusiveToken == null || exclusiveTokenOnThread.get() !== activeExclusiveToken) {
            "Wallet-V2 exclusive restore owner must use a restore-scoped mutation"
        }
    }

    /**
     * Restores the interrupt flag before rethrowing so runInterruptible sees the interruption.
     */
    private fun waitForGate() {
        try {
            monitor.wait()
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            throw error
        }
    }

    private object NormalReadContextKey : CoroutineContext.Key<NormalReadContext>

    /**
     * Adds 1 to normalDepth on every thread the coroutine resumes on while its lease is still held.
     * A blocking normal operation inside the lease then counts as nested and does not queue behind
     * a waiting exclusive.
     */
    private class NormalReadContext(val token: Any) :
        AbstractCoroutineContextElement(NormalReadContextKey),
        ThreadContextElement<Int> {
        override fun updateThreadContext(context: CoroutineContext): Int {
            val old = normalOperationDepth()
            // Once the lease is released, resuming on a thread adds no depth.
            if (synchronized(monitor) { normalReadLeases.containsKey(token) }) {
                normalDepth.set(Math.addExact(old, 1))
            }
            return old
        }

        override fun restoreThreadContext(context: CoroutineContext, oldState: Int) {
            // Removing at zero leaves the thread-local unset rather than holding an explicit 0.
            if (oldState == 0) normalDepth.remove() else normalDepth.set(oldState)
        }
    }

    private object ExclusiveRestoreContextKey : CoroutineContext.Key<ExclusiveRestoreContext>

    /**
     * Makes the exclusive token visible to blocking code through exclusiveTokenOnThread on
     * whichever thread the coroutine runs.
     */
    private class ExclusiveRestoreContext(val token: Any) :
        AbstractCoroutineContextElement(ExclusiveRestoreContextKey),
        ThreadContextElement<Any?> {
        override fun updateThreadContext(context: CoroutineContext): Any? {
            val old = exclusiveTokenOnThread.get()
            exclusiveTokenOnThread.set(token)
            return old
        }

        override fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
            if (oldState == null) exclusiveTokenOnThread.remove() else exclusiveTokenOnThread.set(oldState)
        }
    }
}
