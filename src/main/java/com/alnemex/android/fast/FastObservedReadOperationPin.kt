/*
 * Closeable pin for an observed read; callers check isCurrent, then close it.
 */
package com.alnemex.android.fast

import java.io.Closeable

interface FastObservedReadOperationPin : Closeable {
    suspend fun isCurrent(): Boolean
}
