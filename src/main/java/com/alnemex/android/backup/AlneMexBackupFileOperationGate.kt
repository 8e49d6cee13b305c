/*
 * Serializes backup file work: each block runs only while one shared coroutine mutex is held, so
 * nested calls would wait forever.
 */
package com.alnemex.android.backup

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object AlneMexBackupFileOperationGate {
    private val mutex = Mutex()

    suspend fun <T> withLock(block: suspend () -> T): T = mutex.withLock { block() }
}
